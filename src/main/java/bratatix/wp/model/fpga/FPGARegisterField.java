package bratatix.wp.model.fpga;

/**
 * Bits msb..lsb (inclusive, 0 = least significant) of a register. The value is the field's own,
 * unsigned and not shifted.
 */
public class FPGARegisterField {

	private final FPGARegister register;
	private final String name;
	private final int msb;
	private final int lsb;
	private int value;
	private final int defaultValue;
	private final String description;
	private final boolean writable;

	public FPGARegisterField(FPGARegister register, String name, short msb, short lsb, int value, int defaultValue,
			String description, boolean writable) {
		this.register = register;
		this.name = name;
		this.msb = msb;
		this.lsb = lsb;
		this.value = value;
		this.defaultValue = defaultValue;
		this.description = description;
		this.writable = writable;
	}

	/**
	 * msb - lsb + 1 low bits set, e.g. 0xFF for bits 11..4.
	 */
	public int getMask() {
		return msb - lsb >= 31 ? -1 : (1 << (msb - lsb + 1)) - 1;
	}

	/**
	 * True if the value, read unsigned, fits in the field's width.
	 */
	public boolean validateValue(int value) {
		return (value & ~getMask()) == 0;
	}

	/**
	 * Takes this field's bits from a whole register value.
	 */
	public void setFrom32Bit(int registerValue) {
		value = (registerValue >>> lsb) & getMask();
	}

	public FPGARegister getRegister() { return register; }
	public String getName() { return name; }
	public int getMsb() { return msb; }
	public int getLsb() { return lsb; }
	public int getValue() { return value; }
	public void setValue(int value) { this.value = value; }
	public int getDefaultValue() { return defaultValue; }
	public String getDescription() { return description; }
	public boolean isWritable() { return writable; }
}
