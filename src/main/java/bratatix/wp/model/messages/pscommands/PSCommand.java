package bratatix.wp.model.messages.pscommands;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import bratatix.wp.model.messages.PSMessage;
import bratatix.wp.model.messages.pscommands.responses.PSCommandResponse;

/**
 * A command to the base station, message type 0x04, answered by a command response (type 0x84,
 * see PSCommandResponseFactory) that names this message's id.
 *
 * Data: 4-byte header size (6), 4-byte payload size, 4-byte protocol version, 2-byte command code,
 * then the command's arguments as payload. All little-endian.
 */
public abstract class PSCommand extends PSMessage {

	public static final byte TYPE_CODE = 0x04;
	public static final int PROTOCOL_VERSION = 1;

	public static final String STATUS_SENT = "Sent";
	public static final String STATUS_SUCCESS = "Success";
	public static final String STATUS_FAILED = "Failed";

	private final short commandCode;
	private final String typeString;
	private final PSCommandDelegate delegate;
	private PSCommandResponse response = null;
	private String statusStr = STATUS_SENT;

	protected PSCommand(PSCommandDelegate delegate, short commandCode, String typeString) {
		this.messageId = nextMessageId();
		this.applicationId = messageId;
		this.data = new byte[0];
		this.typeCode = TYPE_CODE;
		this.delegate = delegate;
		this.commandCode = commandCode;
		this.typeString = typeString;
		this.protocolVersion = PROTOCOL_VERSION;
	}

	/**
	 * The command's arguments, the payload of its message; none unless a command has some.
	 */
	protected byte[] getArguments() {
		return new byte[0];
	}

	/**
	 * What the command history shows of the arguments.
	 */
	public String getContentString() {
		return "";
	}

	@Override
	protected byte[] getMessageDataBytes() {
		byte[] arguments = getArguments();
		return ByteBuffer.allocate(14 + arguments.length).order(ByteOrder.LITTLE_ENDIAN)
				.putInt(6).putInt(arguments.length).putInt(protocolVersion).putShort(commandCode)
				.put(arguments).array();
	}

	/**
	 * Keeps the answer, sets the status from it and tells the delegate.
	 */
	public void receiveResponse(PSCommandResponse response) {
		synchronized (this) {
			this.response = response;
			this.statusStr = response.isSuccess() ? STATUS_SUCCESS
					: STATUS_FAILED + " (" + response.getErrorCode() + ")";
		}
		if (delegate != null) {
			delegate.commandandReceivedResponse(this);
		}
	}

	public short getCommandCode() {
		return commandCode;
	}

	public PSCommandDelegate getDelegate() {
		return delegate;
	}

	synchronized public PSCommandResponse getResponse() {
		return response;
	}

	synchronized public String getStatusStr() {
		return statusStr;
	}

	public String getTypeString() {
		return typeString;
	}

	/**
	 * Little-endian buffer for writing arguments.
	 */
	protected static ByteBuffer arguments(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}
}
