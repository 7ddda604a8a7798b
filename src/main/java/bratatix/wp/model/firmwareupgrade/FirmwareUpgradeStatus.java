package bratatix.wp.model.firmwareupgrade;

/**
 * Texts for the result codes of a firmware upgrade (0 = success).
 */
public class FirmwareUpgradeStatus {

	private static final String[] ERRORS = { "Success", "Invalid firmware file", "Version not accepted",
			"Flash write failed", "Base station busy" };

	public static String getErrorForCode(Integer code) {
		return code != null && code >= 0 && code < ERRORS.length ? ERRORS[code] : "Unknown";
	}
}
