package com.elvezo.omarhanaalhamdulillah;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Reads colours and styles from the current theme and from themes layered on it.
 */
public class ThemeAttributes {

    /**
     * The colour an attribute names in the context's theme, or -1 when it names none.
     */
    public static int resolveColor(Context context, int attr) {
        return colorIn(context.getTheme(), attr, -1);
    }

    /**
     * The resource an attribute refers to in the context's theme, or 0 when it is missing.
     */
    public static int resolveAttrRes(Context context, int attr) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{attr});
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    /**
     * The context's theme with the style applied over it.
     */
    public static Resources.Theme getTheme(Context context, int resId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(resId, true);
        return theme;
    }

    /**
     * The theme's primary text colour, used for what it draws on.
     */
    public static int colorOf(Resources.Theme theme) {
        return colorIn(theme, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /**
     * The colour half-way between the given one and the theme's primary colour, its background.
     */
    public static int blendColor(Resources.Theme theme, int color) {
        int background = colorIn(theme, R.attr.colorPrimary, color);
        return Color.argb((Color.alpha(color) + Color.alpha(background)) / 2,
                (Color.red(color) + Color.red(background)) / 2,
                (Color.green(color) + Color.green(background)) / 2,
                (Color.blue(color) + Color.blue(background)) / 2);
    }

    private static int colorIn(Resources.Theme theme, int attr, int fallback) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
