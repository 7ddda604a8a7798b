/*
 * Builds the get-base-channel command; with no arguments, its message data is only the 14-byte
 * command header.
 */
package bratatix.wp.model.messages.pscommands;

/**
 * Get base channel; no arguments.
 */
public class PSCommandGetBaseChannel extends PSCommand {

	public static final short CODE = 0x03;

	public PSCommandGetBaseChannel(PSCommandDelegate delegate) {
		super(delegate, CODE, "Get base channel");
	}
}
