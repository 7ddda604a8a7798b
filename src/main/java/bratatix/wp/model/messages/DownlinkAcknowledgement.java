package bratatix.wp.model.messages;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Downlink acknowledgement, type 8: 2-byte id of the downlink message, 1-byte status (0 OK) and
 * 1-byte target exists (1 yes, 0 no), little-endian.
 */
public class DownlinkAcknowledgement extends PSMessageResponse {

	private final int status;
	private final boolean targetExists;

	/**
	 * Data under 4 bytes raises IllegalArgumentException.
	 */
	public DownlinkAcknowledgement(int messageId, byte[] data) {
		if (data.length < 4) {
			throw new IllegalArgumentException("Downlink acknowledgement needs 4 bytes");
		}
		ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		this.messageId = messageId;
		this.data = data;
		this.typeCode = 8;
		this.messageIDtoACK = 0xFFFF & buffer.getShort();
		this.status = 0xFF & buffer.get();
		this.targetExists = buffer.get() == 1;
	}

	public Integer getStatus() {
		return status;
	}

	public boolean getTargetExists() {
		return targetExists;
	}

	/**
	 * Label of a downlink's ack status; null while no acknowledgement has come.
	 */
	public static String getNameForStatus(Integer status) {
		if (status == null) {
			return "Pending";
		}
		switch (status) {
		case 0: return "OK";
		case 1: return "Error";
		case 2: return "No target";
		default: return "Error " + status;
		}
	}

	@Override
	protected byte[] getMessageDataBytes() {
		return data;
	}
}
