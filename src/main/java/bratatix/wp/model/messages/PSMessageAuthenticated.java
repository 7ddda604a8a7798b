package bratatix.wp.model.messages;

/**
 * Type 0. From the tool it carries the auth data; the base station answers with data[0] = 1 when
 * it accepts it, 0 when not.
 */
public class PSMessageAuthenticated extends PSMessage {

	public static final byte TYPE_CODE = 0;

	public PSMessageAuthenticated(int messageId, byte[] data) {
		super(messageId, data, TYPE_CODE);
	}

	/**
	 * The tool's request with the given auth data.
	 */
	public PSMessageAuthenticated(byte[] authData) {
		this(nextMessageId(), authData);
	}

	public boolean isAuthenticated() {
		return data.length > 0 && data[0] == 1;
	}

	@Override
	protected byte[] getMessageDataBytes() {
		return data;
	}
}
