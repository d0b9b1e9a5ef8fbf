package com.cydaza.gallery.lagu.vespa;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme.
 */
public class ThemeUtils {

	/** @return the colour a theme attribute names, or 0 when the theme has none */
	public static int resolveColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[]{attr});
		try {
			return a.getColor(0, 0);
		} finally {
			a.recycle();
		}
	}

	/** @return the resource id a theme attribute names (e.g. a style), or 0 when the theme has none */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/** @return the context styled with the given theme (overlay) on top of the context's own theme */
	public static Context obtainStyle(Context context, int themeId) {
		return new ContextThemeWrapper(context, themeId);
	}

	/** @return the primary text colour of a styled context */
	public static int getForegroundColor(Context styled) {
		TypedArray a = styled.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
		try {
			ColorStateList colors = a.getColorStateList(0);
			return colors != null ? colors.getDefaultColor() : Color.BLACK;
		} finally {
			a.recycle();
		}
	}

	/** @return the colour with its alpha scaled by the styled context's disabled alpha (0.5 without one) */
	public static int getDimmedColor(Context styled, int color) {
		TypedArray a = styled.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
		float factor;
		try {
			factor = a.getFloat(0, 0.5f);
		} finally {
			a.recycle();
		}
		return Color.argb(Math.round(Color.alpha(color) * factor), Color.red(color), Color.green(color), Color.blue(color));
	}
}
