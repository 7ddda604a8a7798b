package bratatix.wp.model.messages.pscommands;

/**
 * Sets an SDR parameter. Arguments: id(2), value(8, IEEE double). The response payload is the
 * same pair.
 */
public class PSCommandSDRSet extends PSCommand {

	public static final short CODE = 0x19;

	private final int id;
	private final double value;

	public PSCommandSDRSet(PSCommandDelegate delegate, int id, double value) {
		super(delegate, CODE, "SDR set");
		this.id = id;
		this.value = value;
	}

	@Override
	protected byte[] getArguments() {
		return arguments(10).putShort((short) id).putDouble(value).array();
	}

	@Override
	public String getContentString() {
		return id + " = " + value;
	}

	public int getId() {
		return id;
	}

	public double getValue() {
		return value;
	}
}
