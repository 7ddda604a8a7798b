/*
 * Builds the read-blacklisted-channels command; it sends only the command header, with a payload
 * size of 0.
 */
package bratatix.wp.model.messages.pscommands;

/**
 * Read blacklisted channels; no arguments.
 */
public class PSCommandReadBlacklistedChannels extends PSCommand {

	public static final short CODE = 0x07;

	public PSCommandReadBlacklistedChannels(PSCommandDelegate delegate) {
		super(delegate, CODE, "Read blacklisted channels");
	}
}
