package com.brametix.ringtonesmotorola;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The screens the resources name as parents, as the build packs them.
 */
@RunWith(RobolectricTestRunner.class)
public class BuildResourcesTest {

    /** activity_000_classes names screens of the app (the parents up navigation returns to). */
    @Test
    public void parentClassesAreClassesOfTheApp() throws Exception {
        String[] names = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.activity_000_classes);
        // An empty array would let the loop below pass without checking anything.
        assertTrue(names.length > 0);
        for (String name : names) {
            // Throws ClassNotFoundException, failing the test, for a name with no class in the
            // app.
            Class.forName(name);
        }
    }
}
