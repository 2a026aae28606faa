/*
 * Formats a string resource through Context.getString with one value or with an array that is
 * passed as varargs, so each entry fills its own slot.
 */
package co.velsatro.android.utils;

import android.content.Context;

/**
 * Fills the %s-style slots of string resources.
 */
public class StringBundleUtil {

	public static String resolveString(int resId, String value, Context context) {
		return context.getString(resId, value);
	}

	/**
	 * The values fill the slots in order, e.g. %1$s and %2$s.
	 */
	public static String resolveString(int resId, String[] values, Context context) {
		// The Object[] cast makes the array the varargs list itself, rather than a single
		// argument.
		return context.getString(resId, (Object[]) values);
	}
}
