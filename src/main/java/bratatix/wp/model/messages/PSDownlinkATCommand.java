package bratatix.wp.model.messages;

import java.nio.charset.StandardCharsets;

import bratatix.wp.admin.model.atcommand.ATCommand;

/**
 * Builds the application data of a downlink that carries an AT command to an end device.
 */
public class PSDownlinkATCommand {

	/**
	 * The command standardised by ATCommand (e.g. "at+creg?" -> "AT+CREG?") as UTF-8 bytes, or
	 * null when it is not AT, AT+NAME, AT+NAME?, AT+NAME=? or AT+NAME=params.
	 */
	public static byte[] createDownlinkATData(String atCmd) {
		String cmd = ATCommand.standarizeATCommand(atCmd.trim());
		if (!cmd.matches(ATCommand.AT_ROOT + "(\\+[A-Z0-9_]+(\\?|=.+)?)?")) {
			return null;
		}
		return cmd.getBytes(StandardCharsets.UTF_8);
	}
}
