package bratatix.wp.model.messages.pscommands;

import bratatix.utils.DatatypeConverter;

/**
 * Reads (action 0) an end device's MCS values. Arguments: action(1), uuid(16). The response
 * payload is uuid(16), ulMcs(1), dlMcs(1).
 */
public class PSCommandMCSValue extends PSCommand {

	public static final short CODE = 0x11;

	private final byte action;
	private final byte[] uuid;

	public PSCommandMCSValue(PSCommandDelegate delegate, byte action, byte[] uuid) {
		super(delegate, CODE, "MCS value");
		this.action = action;
		this.uuid = uuid;
	}

	@Override
	protected byte[] getArguments() {
		return arguments(17).put(action).put(uuid).array();
	}

	@Override
	public String getContentString() {
		return DatatypeConverter.printHexBinary(uuid);
	}

	public byte[] getUuid() {
		return uuid;
	}
}
