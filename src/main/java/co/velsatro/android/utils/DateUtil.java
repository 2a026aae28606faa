/*
 * Formats an epoch-millisecond time as a short local label, creating a new SimpleDateFormat on
 * each call so no formatter is shared between threads.
 */
package co.velsatro.android.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Time formatting for the "last update" labels.
 */
public class DateUtil {

	/**
	 * Month, day and time of an epoch-ms time, e.g. "03-21 14:05".
	 */
	public static String getFormatTime(long time) {
		return new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(new Date(time));
	}
}
