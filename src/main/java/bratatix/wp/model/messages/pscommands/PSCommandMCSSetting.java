/*
 * Builds the command that reads or writes an end device's uplink and downlink MCS flags. The
 * action byte decides whether the flags go into the arguments and the history text.
 */
package bratatix.wp.model.messages.pscommands;

import java.nio.ByteBuffer;

import bratatix.utils.DatatypeConverter;

/**
 * Reads (action 0) or sets (action 1) an end device's MCS flags. Arguments: action(1), uuid(16),
 * then ulFlags(2), dlFlags(2) when set. The response payload is uuid(16), ulFlags(2), dlFlags(2).
 */
public class PSCommandMCSSetting extends PSCommand {

	public static final short CODE = 0x10;

	private final byte action;
	private final byte[] uuid;
	/**
	 * Both flags stay 0 when the three-argument constructor is used, and they are sent only when
	 * the action is 1.
	 */
	private short ulFlags;
	private short dlFlags;

	public PSCommandMCSSetting(PSCommandDelegate delegate, byte action, byte[] uuid) {
		super(delegate, CODE, "MCS setting");
		this.action = action;
		this.uuid = uuid;
	}

	public PSCommandMCSSetting(PSCommandDelegate delegate, byte action, byte[] uuid, short ulFlags, short dlFlags) {
		this(delegate, action, uuid);
		this.ulFlags = ulFlags;
		this.dlFlags = dlFlags;
	}

	@Override
	protected byte[] getArguments() {
		// The size is 1 action byte plus 16 uuid bytes, plus 4 flag bytes on a set, giving 17 or
		// 21 bytes. A uuid that is not 16 bytes long either overflows the buffer or leaves
		// trailing zero bytes.
		ByteBuffer buffer = arguments(isSet() ? 21 : 17).put(action).put(uuid);
		if (isSet()) {
			buffer.putShort(ulFlags).putShort(dlFlags);
		}
		return buffer.array();
	}

	@Override
	public String getContentString() {
		return DatatypeConverter.printHexBinary(uuid) + (isSet() ? String.format(" UL %04X DL %04X", ulFlags, dlFlags) : "");
	}

	public boolean isSet() {
		return action == 1;
	}

	public byte[] getUuid() {
		return uuid;
	}

	public short getUlFlags() {
		return ulFlags;
	}

	public short getDlFlags() {
		return dlFlags;
	}
}
