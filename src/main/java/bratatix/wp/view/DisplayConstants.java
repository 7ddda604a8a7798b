/*
 * Holds shared SimpleDateFormat instances, such as the format for the date columns in the device
 * tables.
 */
package bratatix.wp.view;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class DisplayConstants {
	
	

	/**
	 * Hours:minutes:seconds, then year-month-day.
	 */
	public static final SimpleDateFormat SIMPLE_DATE_FORMAT_TIME_DATE = new SimpleDateFormat("HH:mm:ss yyyy-MM-dd", Locale.ENGLISH); 

	public static final SimpleDateFormat SIMPLE_DATE_FORMAT_DATE_TIME_TZ = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH); 

	// The 'Z' marker says UTC, so this format writes and reads UTC time.
	static {
		SIMPLE_DATE_FORMAT_DATE_TIME_TZ.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Compact form with no separators and no time zone set, so it uses the JVM default zone.
	 */
	public static final SimpleDateFormat SIMPLE_DATE_FORMAT_YYYYMMDDTHHMMSS = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.ENGLISH); 

}
