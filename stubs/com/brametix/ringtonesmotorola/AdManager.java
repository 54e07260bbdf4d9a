// Stand-in for the ad SDK the screens call through AdManager. There is no ad network: the ad layout
// stays empty.
package com.brametix.ringtonesmotorola;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    /** Would show a banner in the layout; leaves it empty. */
    public static void loadBanner(Activity activity, LinearLayout layout) {
    }

    /** Would resume the ads after a pause; does nothing. */
    public static void resume() {
    }
}
