package com.brametix.ringtonesmotorola;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme lookups for the player control colours: the screens resolve the toolbar theme, wrap a
 * context in it and read its text colours.
 */
public class ThemeUtils {

    /**
     * The resource id a theme attribute refers to (such as R.attr.toolbar_theme), 0 if none.
     */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // References are followed, so resourceId is the final resource. The method returns 0 when
        // the theme lacks the attribute.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * A context that uses the given theme.
     */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The primary text colour of a themed context.
     */
    public static int getTextColor(Context themed) {
        return getAttrColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * The secondary text colour of a themed context, or defaultColor when it has none.
     */
    public static int getSecondaryColor(Context themed, int defaultColor) {
        // The array is recycled after the colour is read, because a recycled TypedArray must not
        // be used again.
        TypedArray array = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        // defaultColor is used when the theme does not set the attribute.
        int color = array.getColor(0, defaultColor);
        array.recycle();
        return color;
    }

    /**
     * The colour a theme attribute holds (such as R.attr.colorPrimary), 0 if none.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[] {attr});
        // The fallback 0 is transparent, so callers cannot tell "unset" from a real transparent
        // colour.
        int color = array.getColor(0, 0);
        array.recycle();
        return color;
    }
}
