/*
 * Builds the command that asks for an end device's schedule transfer, with the device named by its
 * uuid bytes, and shows that uuid as hex in the history.
 */
package bratatix.wp.model.messages.pscommands;

import bratatix.utils.DatatypeConverter;

/**
 * Reads an end device's schedule transfer. Arguments: uuid(16).
 */
public class PSCommandGetScheduleTransfer extends PSCommand {

	public static final short CODE = 0x12;

	private final byte[] uuid;

	public PSCommandGetScheduleTransfer(PSCommandDelegate delegate, byte[] uuid) {
		super(delegate, CODE, "Get schedule transfer");
		this.uuid = uuid;
	}

	@Override
	protected byte[] getArguments() {
		// A copy is sent, so writes to the returned array leave the stored uuid unchanged.
		return uuid.clone();
	}

	@Override
	public String getContentString() {
		return DatatypeConverter.printHexBinary(uuid);
	}
}
