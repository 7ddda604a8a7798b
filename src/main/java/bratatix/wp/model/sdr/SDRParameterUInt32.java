/*
 * Parameter whose text is read with Long.parseLong and shown by truncating the stored double to a
 * long, so 4294967295 prints without a decimal point.
 */
package bratatix.wp.model.sdr;

/**
 * An unsigned 32-bit SDR parameter, held in a long.
 */
public class SDRParameterUInt32 extends SDRParameter {

	public SDRParameterUInt32(int id, String name, String description, String category, long value,
			long defaultValue, long max, long min, long step) {
		super(id, name, description, category, value, defaultValue, max, min, step);
	}

	@Override
	public double parse(String text) {
		// Decimal text such as "1.5" throws NumberFormatException, which validateValue reports as
		// invalid.
		return Long.parseLong(text);
	}

	@Override
	protected String format(double v) {
		return Long.toString((long) v);
	}
}
