package bratatix.wp.model.messages;

/**
 * A message that can't be turned into its wire bytes.
 */
public class MessageFormatException extends Exception {

	private static final long serialVersionUID = 1L;

	public MessageFormatException() {
		super();
	}

	public MessageFormatException(String message) {
		super(message);
	}
}
