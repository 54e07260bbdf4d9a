package com.brametix.ringtonesmotorola;

import android.content.Context;

/**
 * The app's label, named in the "listening to" share text.
 */
public class AppLabels {

    /**
     * The string resource id of the application label.
     */
    public static int getLabelId(Context context) {
        // This is 0 when the manifest label is not a string resource; getLabel needs a non-zero
        // id.
        return context.getApplicationInfo().labelRes;
    }

    public static String getLabel(Context context, int labelId) {
        return context.getString(labelId);
    }
}
