package bratatix.wp.model.messages;

import java.nio.charset.StandardCharsets;

/**
 * The base station's hardware description, type 14, as UTF-8 text.
 */
public class PSHardwareInfo extends PSMessage {

	public PSHardwareInfo(int messageId, byte[] data) {
		super(messageId, data, (byte) 14);
	}

	public String getHardwareInfo() {
		return new String(data, StandardCharsets.UTF_8);
	}

	@Override
	protected byte[] getMessageDataBytes() {
		return data;
	}
}
