package bratatix.wp.model.messages;

import java.nio.charset.StandardCharsets;

/**
 * A log line from the base station, type 7, as UTF-8 text.
 */
public class PSLogMessage extends PSMessage {

	public PSLogMessage(int messageId, byte[] data) {
		super(messageId, data, (byte) 7);
	}

	public String getMessage() {
		return new String(data, StandardCharsets.UTF_8);
	}

	@Override
	protected byte[] getMessageDataBytes() {
		return data;
	}
}
