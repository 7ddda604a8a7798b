/*
 * Builds a get or set command for one base-station parameter. The parameter's index and value are
 * read from the BSParameter each time the arguments are built, not when the command is
 * constructed.
 */
package bratatix.wp.model.messages.pscommands;

import bratatix.wp.model.bsparameters.BSParameter;

/**
 * Gets (action 0) or sets (action 1) a base-station parameter.
 * Arguments: action(1), idx(2), value(8; 0 on get).
 */
public class PSCommandParameter extends PSCommand {

	public static final short CODE = 0x08;

	private final BSParameter parameter;
	private final byte action;

	public PSCommandParameter(PSCommandDelegate delegate, BSParameter parameter, byte action) {
		super(delegate, CODE, "Parameter");
		this.parameter = parameter;
		this.action = action;
	}

	@Override
	protected byte[] getArguments() {
		Long value = parameter.getValue();
		// The arguments are always 11 bytes. A get, or a set whose value is null, sends the value
		// as 0.
		return arguments(11).put(action).putShort((short) parameter.getIdx())
				.putLong(isSet() && value != null ? value : 0).array();
	}

	@Override
	public String getContentString() {
		// An action other than 0 or 1 counts as neither get nor set, and the history text shows it
		// as Get.
		return (isSet() ? "Set " : "Get ") + parameter.getIdx() + (isSet() ? " = " + parameter.getValue() : "");
	}

	public boolean isSet() {
		return action == 1;
	}

	public boolean isGet() {
		return action == 0;
	}

	public Long getLongValue() {
		return parameter.getValue();
	}
}
