/*
 * Reads display metrics from the context's resources, and the device and subscriber ids from
 * TelephonyManager. Both id getters catch a refused permission and return an empty string for a
 * missing service or id.
 */
package co.velsatro.android.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Screen metrics and phone identifiers of the device.
 */
public class PhoneUtil {

	/**
	 * Display width in px.
	 */
	public static int getDisplayWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * Display height in px.
	 */
	public static int getDisplayHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * Logical density, e.g. 1.5 on an hdpi screen.
	 */
	public static float getDisplayDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	/**
	 * The device id, or "" when there is none or the permission is refused.
	 */
	public static String getIMEI(Context context) {
		try {
			// getSystemService can return null, for example on a device without telephony, hence
			// the null check.
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				String imei = tm.getDeviceId();
				if (imei != null) {
					return imei;
				}
			}
		} catch (SecurityException e) {
		}
		// Reached when the service or id is null or a SecurityException was caught.
		return "";
	}

	/**
	 * The subscriber id, or "" when there is none or the permission is refused.
	 */
	public static String getIMSI(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				String imsi = tm.getSubscriberId();
				if (imsi != null) {
					return imsi;
				}
			}
		} catch (SecurityException e) {
		}
		return "";
	}
}
