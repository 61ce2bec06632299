/*
 * Looks up values in the theme of the given context. The text-colour helpers take a context that
 * carries the wanted theme, such as one made by createThemedContext, and fall back to a given
 * colour when the theme lacks the attribute.
 */
package com.solleno.mggtp;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours and themes looked up through theme attributes.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	public static int getAttributeColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[]{attr});
		// Gives 0, which is fully transparent black, when the theme does not define the attribute.
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}

	/**
	 * The resource the theme gives the attribute, or 0 when it gives none.
	 */
	public static int getAttributeResId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// resolveRefs is false, so a reference is returned as it is instead of being followed.
		// Only a reference type is accepted, so a literal colour or dimension gives 0.
		return context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
	}

	public static Context createThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	public static int getPrimaryTextColor(Context themedContext) {
		// Falls back to mostly opaque white, alpha 0xDF (223 of 255), when the theme has no
		// primary text colour.
		return getTextColor(themedContext, android.R.attr.textColorPrimary, true, 0xDFFFFFFF);
	}

	/**
	 * The theme's secondary text colour in its disabled state: the colour of a control that is
	 * off. The given colour when the theme has none.
	 */
	public static int getSecondaryTextColor(Context themedContext, int color) {
		return getTextColor(themedContext, android.R.attr.textColorSecondary, false, color);
	}

	private static int getTextColor(Context context, int attr, boolean enabled, int defaultColor) {
		TypedArray a = context.obtainStyledAttributes(new int[]{attr});
		ColorStateList colors = a.getColorStateList(0);
		a.recycle();
		if (colors == null) return defaultColor;
		// A negative attribute in a state set means that state is absent, so -state_enabled picks
		// the disabled colour. The default is used when no entry matches.
		return colors.getColorForState(new int[]{enabled ? android.R.attr.state_enabled : -android.R.attr.state_enabled}, defaultColor);
	}
}
