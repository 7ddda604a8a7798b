package bratatix.wp.admin.model.atcommand;

import java.util.Arrays;
import java.util.List;

/**
 * This class provides helpers to build AT command strings
 */
public class ATCommand {
	public static final String AT_ROOT = "AT";
	public static final String USER_AT = AT_ROOT + "+";
	
	public static final String AT_ECHO = "E";
	public static final String AT_LOGMASK = "LOGMASK";
	public static final String AT_UUEID = "UUEID";
	public static final String AT_CREG = "CREG";

	public static final String AT_UNSOLICITED = "+";
	
	public static final int AT_ECHO_OFF = 0; // AT+E=0 to disable
	
	public static final char AT_CMD_TRAILING_CHAR = '\r';
	public static final char AT_CMD_END_OF_LINE_CHAR = '\n';

	public enum UUTASKS {
		AT_TASK,
		RRM_TASK,
		LL_TASK,
		BB_CTRL_TASK,
		PHY_TASK,
		RF_TASK,
		LOG_TASK,
		APP_TASK,
		EPD_TASK,
		MON_TASK
	};

	/**
	 * Uppercases only the part up to and including the first '=', so parameters keep their case:
	 * "at+creg=abc" becomes "AT+CREG=abc". Without '=' the whole string is uppercased.
	 */
	public static String standarizeATCommand(String atCmd) {
		int idx = atCmd.indexOf('=');
		String res;
		if (idx >= 0) {
			res = atCmd.substring(0,idx+1).toUpperCase() + atCmd.substring(idx+1);
		} else {
			res = atCmd.toUpperCase();
		}
		return res;
	}
	
	public static final String query(String atCmd) {
		/* !!AT+<xyz>?
		 * o Function The query command allows checking for the current value of the specified subcommand
		 */
		return standarizeATCommand(USER_AT + atCmd + "?");
	}
	
	public static final String get(String atCmd) {
		/* AT+<xxx>=?
		** o Function This command lists the current value range of the referred subcommand, or a list of values supported  
		by the subcommand.
		*/
		return standarizeATCommand(USER_AT + atCmd + "=" + "?");
	}
	
	/* AT+<xxx>=[<param1>[,<param2>]…]  
	 * o Function The execution command executes an AT command for a single port (no range).
	 * Each parameter which is omitted will be replaced with its default value. If omitted parameters are 
	 * in the middle or at the end of a parameter list, the final parameter separator may be omitted, as well. 
	 */ 
	public static final String set(String atCmd, List<String> params) {
		// Empty parameters keep their place: a comma precedes every parameter except index 0, so
		// ["1", "", "3"] gives "AT+X=1,,3".
		String cmd = USER_AT + atCmd + "=";
		int pCount = 0;
		// A null element makes length() throw NullPointerException.
		for (int i = 0; i < params.size(); i++) {
			if (i > 0) cmd += ",";
			if (params.get(i).length() > 0) {
				cmd += params.get(i);
				pCount += 1;
			}
		}
		// Returns null when the list is empty or every parameter is empty.
		if (pCount > 0) {
			return standarizeATCommand(cmd);
		} else {
			return null;
		}
	}
	
	public static final String set(String atCmd, String param) {
		// An empty param makes this return null.
		return set(atCmd, Arrays.asList(param));
	}
	
	/* o Function This command executes the subcomand.
	 * The execute command does not accept parameters. 
	 */
	public static final String execute(String atCmd) {
		return standarizeATCommand(USER_AT + atCmd);
	}
}
