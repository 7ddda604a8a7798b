package bratatix.wp.model.messages;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Acknowledgement, type 6: the 2-byte little-endian id of the acked message.
 */
public class PSAckMessage extends PSMessageResponse {

	/**
	 * Data under 2 bytes raises IllegalArgumentException.
	 */
	public PSAckMessage(byte[] data, int messageId) {
		if (data.length < 2) {
			throw new IllegalArgumentException("Ack needs 2 bytes");
		}
		this.messageId = messageId;
		this.data = data;
		this.typeCode = 6;
		this.messageIDtoACK = 0xFFFF & ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getShort();
	}

	@Override
	protected byte[] getMessageDataBytes() {
		return data;
	}
}
