/*
 * Opens one app screen in Robolectric as the launcher would, prints its title and tracks, and
 * saves a PNG of it. The screen's name comes from the source manifest: the first activity with a
 * MAIN action and a LAUNCHER category, or the one named by -Dactivity if it has both. A real
 * AudioService is created and its binder is registered with the shadow application before the
 * activity is built, so the screen's bind during startup gets that binder. After setup and an idle
 * main looper, the decor view is drawn into a bitmap at the window size set by the configuration
 * qualifiers, and the bitmap is written under target/screenshots.
 */
package com.brametix.ringtonesmotorola;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The start: opens a screen the way Android does, from its launcher entry in the manifest (the
 * first, Audio431502, or the one -Dactivity=Audio4315NN names), with the real AudioService bound.
 * Prints the screen's title and tracks and writes target/screenshots/&lt;screen&gt;.png.
 * Run as {@code mvn -q test -Dtest=Launch}; not a test, it checks nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {

    /**
     * The namespace is read with getAttributeNS, which matches android:name by URI, not prefix,
     * because the parser below is namespace-aware.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A missing or empty -Dactivity selects the first launcher entry.
        String screen = launcherEntry(System.getProperty("activity"));

        Intent bind = new Intent(app, AudioService.class);
        AudioService service = Robolectric.buildService(AudioService.class, bind).create().get();
        // Must be done before the activity is set up; any bindService to AudioService then gets
        // this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, AudioService.class), service.onBind(bind));

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(app, app.getPackageName() + "." + screen);
        // The cast is unchecked because Class.forName only returns Class<?>.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible; idle() then runs
        // tasks still queued on the main looper.
        Activity activity = Robolectric.buildActivity(cls, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println(screen + ": " + activity.getTitle());
        // A layout without R.id.recycler would throw here, while a null adapter just prints no
        // tracks.
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            System.out.println("  " + (i + 1) + ". " + ((AudioItem) adapter.getItem(i)).title);
        }

        View decor = activity.getWindow().getDecorView();
        // Rendering gives real pixels because of the NATIVE graphics mode on the class.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File folder = new File("target", "screenshots");
        // Paths are relative to the working directory; mkdirs is harmless if the folder already
        // exists.
        folder.mkdirs();
        File png = new File(folder, screen + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screenshot: " + png);
    }

    /**
     * The simple name of the manifest's first MAIN/LAUNCHER activity, or of the named one if it
     * has a launcher entry.
     */
    private static String launcherEntry(String wanted) throws Exception {
        // Reads the source manifest relative to the working directory, which is the module root
        // under mvn.
        NodeList activities = DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder()
            .parse(new File("src/main/AndroidManifest.xml")).getElementsByTagName("activity");
        for (int i = 0; i < activities.getLength(); i++) {
            Element activity = (Element) activities.item(i);
            // The greedy regex removes everything up to the last dot, so ".Audio431502" and a
            // fully qualified name both give "Audio431502".
            String name = activity.getAttributeNS(ANDROID, "name").replaceFirst("^.*\\.", "");
            // Activities are checked in document order and the first match wins; a wanted name
            // with no launcher entry falls through to the exception.
            if (isLauncher(activity) && (wanted == null || wanted.isEmpty() || wanted.equals(name))) {
                return name;
            }
        }
        throw new IOException("no launcher entry for " + (wanted != null ? wanted : "the app") + " in the manifest");
    }

    /**
     * getElementsByTagName searches every descendant, so MAIN and LAUNCHER are each found anywhere
     * under the activity, even in different intent-filters.
     */
    private static boolean isLauncher(Element activity) {
        boolean main = false;
        boolean launcher = false;
        NodeList actions = activity.getElementsByTagName("action");
        for (int i = 0; i < actions.getLength(); i++) {
            main |= "android.intent.action.MAIN".equals(((Element) actions.item(i)).getAttributeNS(ANDROID, "name"));
        }
        NodeList categories = activity.getElementsByTagName("category");
        for (int i = 0; i < categories.getLength(); i++) {
            launcher |= "android.intent.category.LAUNCHER".equals(((Element) categories.item(i)).getAttributeNS(ANDROID, "name"));
        }
        return main && launcher;
    }
}
