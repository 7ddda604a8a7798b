package bratatix.wp.model.messages;

/**
 * A message of a type the factory does not know, kept as raw data.
 */
public class PSGenericMessage extends PSMessage {

	public PSGenericMessage(int messageId, int applicationId, byte[] data, byte typeCode) {
		super(messageId, applicationId, data, typeCode);
	}

	@Override
	protected byte[] getMessageDataBytes() {
		return data;
	}
}
