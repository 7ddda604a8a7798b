/*
 * Reads a successful response's channel count, then that many unsigned 2-byte channels; an error
 * response leaves the empty array.
 */
package bratatix.wp.model.messages.pscommands.responses;

import java.nio.ByteBuffer;

/**
 * Payload: count(2), channels(2 each).
 */
public class PSCommandResponseReadBlacklistedChannels extends PSCommandResponse {

	private int[] channels = new int[0];

	public PSCommandResponseReadBlacklistedChannels(int messageId, byte[] data) {
		super(messageId, data);
		if (isSuccess()) {
			ByteBuffer buffer = payloadBuffer();
			// The count is read unsigned, so 0x8000 gives 32768 entries, not a negative size; a
			// payload shorter than 2 + 2·count bytes throws BufferUnderflowException.
			channels = new int[0xFFFF & buffer.getShort()];
			for (int i = 0; i < channels.length; i++) {
				channels[i] = 0xFFFF & buffer.getShort();
			}
		}
	}

	public int[] getChannels() {
		return channels;
	}
}
