/*
 * Builds the command that saves the current settings as the default; it carries no arguments, only
 * the command header.
 */
package bratatix.wp.model.messages.pscommands;

/**
 * Save settings as default; no arguments.
 */
public class PSCommandSetCurrentSettingsAsDefault extends PSCommand {

	public static final short CODE = 0x09;

	public PSCommandSetCurrentSettingsAsDefault(PSCommandDelegate delegate) {
		super(delegate, CODE, "Save settings as default");
	}
}
