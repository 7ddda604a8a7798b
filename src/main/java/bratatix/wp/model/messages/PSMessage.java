package bratatix.wp.model.messages;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Root of every message between the tool and the base station. On the wire a message is a 2-byte
 * little-endian id, a 1-byte type and then getMessageDataBytes(), which is what
 * PSMessageFactory.createMessageFromBytes reads back.
 */
public abstract class PSMessage {

	/**
	 * Ids of the messages built here for sending: 1 to 65535, then round again.
	 */
	private static final AtomicInteger NEXT_MESSAGE_ID = new AtomicInteger(0);

	protected int messageId;
	protected int applicationId;
	protected byte[] data;
	protected int protocolVersion;
	protected byte typeCode;
	protected Date timestamp = new Date();

	public PSMessage() {
	}

	public PSMessage(int messageId, int applicationId, byte[] data, byte typeCode) {
		this.messageId = messageId;
		this.applicationId = applicationId;
		this.data = data;
		this.typeCode = typeCode;
	}

	public PSMessage(int messageId, byte[] data, byte typeCode) {
		this(messageId, -1, data, typeCode);
	}

	public static int nextMessageId() {
		return NEXT_MESSAGE_ID.updateAndGet(id -> id >= 0xFFFF ? 1 : id + 1);
	}

	protected abstract byte[] getMessageDataBytes() throws MessageFormatException;

	/**
	 * The whole message as sent: id, type, data.
	 */
	public byte[] getBytes() throws MessageFormatException {
		byte[] messageData = getMessageDataBytes();
		if (messageData == null) {
			throw new MessageFormatException("Message of type " + typeCode + " has no wire form");
		}
		return ByteBuffer.allocate(3 + messageData.length).order(ByteOrder.LITTLE_ENDIAN)
				.putShort((short) messageId).put(typeCode).put(messageData).array();
	}

	public int getMessageId() {
		return messageId;
	}

	public byte getTypeCode() {
		return typeCode;
	}

	public void setTypeCode(byte typeCode) {
		this.typeCode = typeCode;
	}

	public int getApplicationId() {
		return applicationId;
	}

	public byte[] getData() {
		return data;
	}

	public int getProtocolVersion() {
		return protocolVersion;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public String getTimestampStr() {
		return new SimpleDateFormat("HH:mm:ss yyyy-MM-dd", Locale.ENGLISH).format(timestamp);
	}
}
