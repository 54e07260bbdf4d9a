package com.brametix.ringtonesmotorola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The resources and assets the screens build their playlists from, as the build packs them.
 */
@RunWith(RobolectricTestRunner.class)
public class BuildResourcesTest {

    private static final String[] SCREENS = {"02", "03", "05", "07", "09", "11", "13", "14", "16", "17", "19"};

    /** Each screen's four track arrays are parallel, and every file they name opens from its asset folder. */
    @Test
    public void trackFilesOpenFromEachScreensAssetFolder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Resources res = context.getResources();
        for (String nn : SCREENS) {
            String screen = "Audio4315" + nn;
            String[] files = res.getStringArray(res.getIdentifier(screen + "_track_files", "array", context.getPackageName()));
            assertTrue(screen, files.length > 0);
            for (String suffix : new String[] {"_track_titles", "_track_descriptions", "_track_types"}) {
                int id = res.getIdentifier(screen + suffix, "array", context.getPackageName());
                assertEquals(screen + suffix, files.length, res.getStringArray(id).length);
            }
            String folder = screen + "/playlist_858441_417767_4315" + nn;
            for (String file : files) {
                // openFd throws for a missing file and for one stored compressed
                AssetFileDescriptor fd = context.getAssets().openFd(folder + "/" + file);
                assertTrue(folder + "/" + file, fd.getLength() > 0);
                fd.close();
            }
        }
    }

    /** activity_000_classes names screens of the app (the parents up navigation returns to). */
    @Test
    public void parentClassesAreClassesOfTheApp() throws Exception {
        String[] names = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.activity_000_classes);
        assertTrue(names.length > 0);
        for (String name : names) {
            Class.forName(name);
        }
    }
}
