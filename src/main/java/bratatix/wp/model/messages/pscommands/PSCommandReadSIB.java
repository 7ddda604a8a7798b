/*
 * Builds the read-SIB command, which sends only the command header and no arguments.
 */
package bratatix.wp.model.messages.pscommands;

/**
 * Read SIB; no arguments.
 */
public class PSCommandReadSIB extends PSCommand {

	public static final short CODE = 0x0E;

	public PSCommandReadSIB(PSCommandDelegate delegate) {
		super(delegate, CODE, "Read SIB");
	}
}
