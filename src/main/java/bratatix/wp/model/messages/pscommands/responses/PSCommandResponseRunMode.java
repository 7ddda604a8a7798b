/*
 * Keeps a successful response's single payload byte as an unsigned mode from 0 to 255; after an
 * error response it stays 0.
 */
package bratatix.wp.model.messages.pscommands.responses;

/**
 * Payload: mode(1).
 */
public class PSCommandResponseRunMode extends PSCommandResponse {

	private int mode;

	public PSCommandResponseRunMode(int messageId, byte[] data) {
		super(messageId, data);
		if (isSuccess()) {
			mode = 0xFF & payloadBuffer().get();
		}
	}

	public int getMode() {
		return mode;
	}
}
