/*
 * Finds the app's display name, either from a given string resource or from the application label
 * through the package manager.
 */
package com.Tortera.malay;

import android.content.Context;

/**
 * The app's name, which the share texts fall back to.
 */
public final class AppInfo
{
	/** The string resource of the app's label, 0 when the label is no resource. */
	public static int getAppNameResId(Context context)
	{
		return context.getApplicationInfo().labelRes;
	}

	/** The string resId, or the app's label when resId is no resource (0, or -1 for not looked up). */
	public static String getAppName(Context context, int resId)
	{
		// Any id that is not positive falls back to the label.
		if (resId > 0)
			return context.getString(resId);
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
