package bratatix.wp.model.messages;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downlink to one end device (type 2; PSMulticastDownlink sends type 3 to a group). Data: 4-byte
 * header size, 4-byte payload size, then the header (protocol version 4 bytes, application id 4,
 * endpoint 2, target bytesForTarget bytes) and the application data as payload.
 */
public class PSDownlink extends PSLink {

	public static final int PROTOCOL_VERSION = 1;

	private static final AtomicInteger NEXT_APPLICATION_ID = new AtomicInteger(0);

	private int bytesForTarget = 16;

	/**
	 * Filled in by the downlink acknowledgement: null until it arrives, 0 when delivered.
	 */
	private Integer ackStatus = null;
	private Boolean targetExists = null;

	public PSDownlink(byte[] messageData, byte[] target) {
		this(NEXT_APPLICATION_ID.incrementAndGet(), messageData, target, 0);
	}

	public PSDownlink(byte[] messageData, byte[] target, int endpoint) {
		this(NEXT_APPLICATION_ID.incrementAndGet(), messageData, target, endpoint);
	}

	public PSDownlink(int applicationID, byte[] messageData, byte[] target) {
		this(applicationID, messageData, target, 0);
	}

	public PSDownlink(int applicationID, byte[] messageData, byte[] target, int endpoint) {
		super(applicationID, (byte) 2, messageData, target, endpoint);
		this.messageId = nextMessageId();
		this.protocolVersion = PROTOCOL_VERSION;
	}

	public void setBytesForTarget(int bytesForTarget) {
		this.bytesForTarget = bytesForTarget;
	}

	@Override
	protected byte[] getMessageDataBytes() throws MessageFormatException {
		if (target == null || target.length != bytesForTarget) {
			throw new MessageFormatException("Target must have " + bytesForTarget + " bytes");
		}
		int headerSize = 4 + 4 + 2 + bytesForTarget;
		return ByteBuffer.allocate(8 + headerSize + data.length).order(ByteOrder.LITTLE_ENDIAN)
				.putInt(headerSize).putInt(data.length).putInt(protocolVersion)
				.putInt(applicationId).putShort((short) endpoint).put(target).put(data).array();
	}

	synchronized public Integer getAckStatus() {
		return ackStatus;
	}

	synchronized public void setAckStatus(Integer ackStatus) {
		this.ackStatus = ackStatus;
	}

	synchronized public Boolean getTargetExists() {
		return targetExists;
	}

	synchronized public void setTargetExists(Boolean targetExists) {
		this.targetExists = targetExists;
	}
}
