/*
 * Splits a successful response's payload into a 16-byte device uuid, a flag byte and two 4-byte
 * ints, read in that order; after an error response they stay zero.
 */
package bratatix.wp.model.messages.pscommands.responses;

import java.nio.ByteBuffer;

/**
 * Payload: uuid(16), flag(1), window(4), interval(4).
 */
public class PSCommandResponseGetScheduleTransfer extends PSCommandResponse {

	private byte[] deviceUuid = new byte[16];
	private byte flag;
	private int window;
	private int interval;

	public PSCommandResponseGetScheduleTransfer(int messageId, byte[] data) {
		super(messageId, data);
		if (isSuccess()) {
			// get(deviceUuid) fills all 16 bytes and returns the same buffer, so the next reads
			// start at payload offset 16.
			ByteBuffer buffer = payloadBuffer().get(deviceUuid);
			flag = buffer.get();
			window = buffer.getInt();
			interval = buffer.getInt();
		}
	}

	public byte[] getDeviceUuid() {
		return deviceUuid;
	}

	public byte getFlag() {
		return flag;
	}

	public int getWindow() {
		return window;
	}

	public int getInterval() {
		return interval;
	}
}
