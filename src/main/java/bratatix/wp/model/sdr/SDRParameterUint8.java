package bratatix.wp.model.sdr;

/**
 * An integer SDR parameter (JSON types "uint8" and "int"); the range is min..max.
 */
public class SDRParameterUint8 extends SDRParameter {

	public SDRParameterUint8(int id, String name, String description, String category, int value,
			int defaultValue, int max, int min, int step) {
		super(id, name, description, category, value, defaultValue, max, min, step);
	}

	@Override
	public double parse(String text) {
		return Integer.parseInt(text);
	}

	@Override
	protected String format(double v) {
		return Integer.toString((int) v);
	}
}
