/*
 * Reads a successful response's payload into an unsigned 2-byte index and an 8-byte value, in that
 * order; after an error response idx stays 0 and value stays null.
 */
package bratatix.wp.model.messages.pscommands.responses;

import java.nio.ByteBuffer;

/**
 * Payload: idx(2), value(8).
 */
public class PSCommandResponseBSParameter extends PSCommandResponse {

	private int idx;
	private Long value;

	public PSCommandResponseBSParameter(int messageId, byte[] data) {
		super(messageId, data);
		if (isSuccess()) {
			ByteBuffer buffer = payloadBuffer();
			// Masking with 0xFFFF keeps indexes above 32767 positive, e.g. 0xFFFF gives 65535.
			idx = 0xFFFF & buffer.getShort();
			value = buffer.getLong();
		}
	}

	public int getIdx() {
		return idx;
	}

	public Long getValue() {
		return value;
	}
}
