package bratatix.wp.model.messages;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Discovery, type 127, sent over UDP: empty from the tool, the 2-byte base id in the base
 * station's answer.
 */
public class PSMessageDiscovery extends PSMessage {

	public static final byte TYPE_CODE = 127;

	public PSMessageDiscovery(int messageId, byte[] data) {
		super(messageId, data, TYPE_CODE);
	}

	/**
	 * The answering base station's id, or -1 for a request without one.
	 */
	public int getBaseId() {
		return data.length < 2 ? -1 : 0xFFFF & ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getShort();
	}

	@Override
	protected byte[] getMessageDataBytes() {
		return data;
	}
}
