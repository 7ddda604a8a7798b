package bratatix.wp.model.messages.pscommands;

/**
 * Told when the base station has answered a command it sent.
 */
public interface PSCommandDelegate {

	public void commandandReceivedResponse(PSCommand command);
}
