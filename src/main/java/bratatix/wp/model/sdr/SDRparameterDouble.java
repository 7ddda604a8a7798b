/*
 * Parameter parsed with Double.parseDouble and shown with Double.toString, so whole values keep a
 * decimal, e.g. 3 shows as "3.0", and values of 10^7 or more use exponent form.
 */
package bratatix.wp.model.sdr;

/**
 * A floating-point SDR parameter.
 */
public class SDRparameterDouble extends SDRParameter {

	public SDRparameterDouble(int id, String name, String description, String category, double value,
			double defaultValue, double max, double min, double step) {
		super(id, name, description, category, value, defaultValue, max, min, step);
	}

	@Override
	public double parse(String text) {
		return Double.parseDouble(text);
	}

	@Override
	protected String format(double v) {
		return Double.toString(v);
	}
}
