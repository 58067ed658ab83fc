package com.zalnodex.gan.views.util;

import android.os.Build;

/**
 * Device facts for the feedback e-mail and the TomoTips upload form.
 */
public class Utils {

	/**
	 * Manufacturer and model, e.g. "Samsung GT-I9300". The manufacturer is not repeated when the
	 * model already starts with it.
	 */
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
			return capitalize(model);
		}
		return capitalize(manufacturer) + " " + model;
	}

	/**
	 * The Android release, e.g. "4.4.2".
	 */
	public static String getOSVersion() {
		return Build.VERSION.RELEASE;
	}

	private static String capitalize(String text) {
		if (text == null || text.isEmpty()) {
			return "";
		}
		return Character.toUpperCase(text.charAt(0)) + text.substring(1);
	}
}
