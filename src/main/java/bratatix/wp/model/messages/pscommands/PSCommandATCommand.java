package bratatix.wp.model.messages.pscommands;

import java.nio.charset.StandardCharsets;

/**
 * An AT command for the base station itself. Arguments: the UTF-8 text; the response payload is
 * the UTF-8 answer.
 */
public class PSCommandATCommand extends PSCommand {

	public static final short CODE = 0x14;

	private final String command;

	public PSCommandATCommand(String command, PSCommandDelegate delegate) {
		super(delegate, CODE, "AT command");
		this.command = command;
	}

	@Override
	protected byte[] getArguments() {
		return command.getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public String getContentString() {
		return command;
	}
}
