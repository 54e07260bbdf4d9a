// Stand-in for the support library's android.support.v4.app.ActivityCompat: the runtime permission
// calls of Android 6.0, doing nothing on older systems (where permissions are granted at install).
package android.support.v4.app;

import android.app.Activity;
import android.os.Build;

public class ActivityCompat {

    /**
     * Below API 23 this calls nothing back. The support library instead reports the results to the
     * activity.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT >= 23) {
            activity.requestPermissions(permissions, requestCode);
        }
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return Build.VERSION.SDK_INT >= 23 && activity.shouldShowRequestPermissionRationale(permission);
    }
}
