package bratatix.wp.ami.model;

import bratatix.wp.model.messages.pscommands.PSCommand;

/**
 * A test step that sends a command to the base station.
 */
public class AmiPSCommand extends AMIMessage {

	private final PSCommand psCommand;

	public AmiPSCommand(PSCommand psCommand) {
		super(null, Direction.out);
		this.psCommand = psCommand;
	}

	public PSCommand getPsCommand() { return psCommand; }

	@Override
	public String toString() {
		return "command " + psCommand.getContentString();
	}
}
