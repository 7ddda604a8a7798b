package bratatix.wp.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Debug log on standard output, off unless the system property bratatix.debug is true.
 */
public class ApplicationLogger {

	private static final boolean ENABLED = Boolean.getBoolean("bratatix.debug");

	public static void debug(String message) {
		if (ENABLED) {
			System.out.println(new SimpleDateFormat("HH:mm:ss.SSS", Locale.ENGLISH).format(new Date())
					+ " " + message);
		}
	}
}
