/*
 * resolveThemeResId and wrapTheme let a caller lay a theme named by an attribute over a context,
 * and the colour getters then read from that context. Every colour read goes through getColor,
 * with a fallback for an attribute the theme leaves unset.
 */
package com.Tortera.malay;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme lookups for the player controls' colours: the toolbar theme a theme attribute names, and the
 * colours of a theme.
 */
public final class ThemeUtils
{
	/** The resource (e.g. a style) an attribute of the context's theme refers to, or 0 when it is unset. */
	public static int resolveThemeResId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		// With resolveRefs true a chain of references is followed, so the id is the resource at
		// its end.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The context with the theme laid over its own. */
	public static Context wrapTheme(Context context, int themeResId)
	{
		return new ContextThemeWrapper(context, themeResId);
	}

	public static int getPrimaryTextColor(Context context)
	{
		return getColor(context, android.R.attr.textColorPrimary, Color.WHITE);
	}

	/** The theme's secondary text colour, or fallback when the theme has none. */
	public static int getSecondaryTextColor(Context context, int fallback)
	{
		return getColor(context, android.R.attr.textColorSecondary, fallback);
	}

	/** The colour of an attribute of the context's theme (e.g. colorPrimary), 0 when it is unset. */
	public static int resolveColor(Context context, int attr)
	{
		return getColor(context, attr, 0);
	}

	private static int getColor(Context context, int attr, int fallback)
	{
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		// A colour state list gives its default colour; the fallback is used only when the
		// attribute is unset.
		int color = a.getColor(0, fallback);
		// recycle hands the array back to the system, so it must come after the read.
		a.recycle();
		return color;
	}
}
