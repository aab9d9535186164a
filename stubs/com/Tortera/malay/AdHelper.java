/*
 * Gives screens ad hooks that do nothing: both methods return at once.
 */
package com.Tortera.malay;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which is not rebuilt: the screens call it where a content ad would be
 * loaded into their contentAdLayout. It loads nothing and leaves contentAdLayout empty.
 */
public final class AdHelper
{
	/**
	 * Neither argument is read, so null values pass without error.
	 */
	public static void loadContentAd(Activity activity, LinearLayout contentAdLayout)
	{
	}

	/** Called when a screen restarts, where the ad service would start its ad over. */
	public static void reset()
	{
	}
}
