/*
 * Builds the read-multicast-groups command; it has no arguments, so its data is just the 14-byte
 * command header.
 */
package bratatix.wp.model.messages.pscommands;

/**
 * Read multicast groups; no arguments.
 */
public class PSCommandReadMulticastGroups extends PSCommand {

	public static final short CODE = 0x0A;

	public PSCommandReadMulticastGroups(PSCommandDelegate delegate) {
		super(delegate, CODE, "Read multicast groups");
	}
}
