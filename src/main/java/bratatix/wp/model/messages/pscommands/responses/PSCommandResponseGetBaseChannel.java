/*
 * Keeps the unsigned 2-byte base channel from a successful response's payload, so 0xFFFF gives
 * 65535; after an error response it stays 0.
 */
package bratatix.wp.model.messages.pscommands.responses;

/**
 * Payload: channel(2).
 */
public class PSCommandResponseGetBaseChannel extends PSCommandResponse {

	private int baseChannel;

	public PSCommandResponseGetBaseChannel(int messageId, byte[] data) {
		super(messageId, data);
		if (isSuccess()) {
			baseChannel = 0xFFFF & payloadBuffer().getShort();
		}
	}

	public int getBaseChannel() {
		return baseChannel;
	}
}
