package com.solleno.mggtp;

import android.content.Context;

/**
 * The app's label, which the screens share when they have nothing else to share.
 */
public final class AppName {

	private AppName() {
	}

	/**
	 * The string resource of the app's label, or 0 when the label is not a resource.
	 */
	public static int resolveResId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getLabel(Context context, int resId) {
		return resId != 0 ? context.getString(resId) : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
