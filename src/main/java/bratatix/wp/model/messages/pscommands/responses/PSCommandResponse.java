package bratatix.wp.model.messages.pscommands.responses;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import bratatix.wp.model.messages.PSMessageResponse;

/**
 * The base station's answer to a command. Its layout is in PSCommandResponseFactory; subclasses
 * read their own payload from payloadBuffer().
 */
public class PSCommandResponse extends PSMessageResponse {

	public static final byte TYPE_CODE = (byte) 0x84;

	protected short commandCode;
	protected int errorCode;
	protected byte[] payload;

	/**
	 * Parses a received response. Data too short for its header, or a payload size past the
	 * data, throws IllegalArgumentException.
	 */
	public PSCommandResponse(int messageId, byte[] data) {
		this.messageId = messageId;
		this.data = data;
		this.typeCode = TYPE_CODE;
		try {
			ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
			int headerSize = buffer.getInt();
			int payloadSize = buffer.getInt();
			protocolVersion = buffer.getInt();
			commandCode = buffer.getShort();
			messageIDtoACK = 0xFFFF & buffer.getShort();
			errorCode = 0xFFFF & buffer.getShort();
			buffer.position(8 + headerSize);
			if (payloadSize < 0 || payloadSize > buffer.remaining()) {
				throw new IllegalArgumentException("Invalid payload size");
			}
			payload = new byte[payloadSize];
			buffer.get(payload);
		} catch (IllegalArgumentException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new IllegalArgumentException("Invalid command response", ex);
		}
	}

	/**
	 * A failure built here for the command with the given message id, such as when the base
	 * station refuses it with a NAK.
	 */
	public PSCommandResponse(int messageIDtoACK, int errorCode) {
		super(messageIDtoACK, TYPE_CODE);
		this.errorCode = errorCode;
		this.payload = new byte[0];
	}

	@Override
	protected byte[] getMessageDataBytes() {
		return data;
	}

	protected ByteBuffer payloadBuffer() {
		return ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
	}

	public boolean isSuccess() {
		return errorCode == 0;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public short getCommandCode() {
		return commandCode;
	}

	public byte[] getPayload() {
		return payload;
	}
}
