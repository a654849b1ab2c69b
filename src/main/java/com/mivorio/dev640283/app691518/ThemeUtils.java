package com.mivorio.dev640283.app691518;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from themes.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour the theme gives the attribute, or 0 when it gives none. */
    public static int getAttrColor(Context context, int attr) {
        // The TypedArray is pooled, so it is recycled as soon as the value has been read.
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    /** The resource the theme gives the attribute, or 0 when it gives none. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        int resId = values.getResourceId(0, 0);
        values.recycle();
        return resId;
    }

    /**
     * Attributes read through the returned context resolve against themeRes.
     */
    public static Context getThemeContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour: the colour drawn on the theme's background. */
    public static int getForegroundColor(Context themeContext) {
        return getAttrColor(themeContext, android.R.attr.textColorPrimary);
    }

    /** The colour at the theme's disabled alpha, the look of an inactive control. */
    public static int getDimmedColor(Context themeContext, int color) {
        TypedArray values = themeContext.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
        // 0.5 when the theme gives no disabledAlpha.
        float alpha = values.getFloat(0, 0.5f);
        values.recycle();
        // Only the alpha is scaled: opaque 255 at 0.3 gives round(76.5) = 77, and 128 at 0.5 gives
        // 64.
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }
}
