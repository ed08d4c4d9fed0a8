/*
 * Checks that Robolectric starts LTVApp as the application, that LTVApp.getInstance returns that
 * same object, and that startup has set AutoUpdates' private static instance field.
 */
package com.lantenex.player;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lantenex.player.apps.LTVApp;
import com.veldarex.player.updates.AutoUpdates;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void appStartsWithLtvAppWhichInstallsAutoUpdates() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof LTVApp);
        assertTrue(LTVApp.getInstance() == RuntimeEnvironment.getApplication());
        // The field is private, so it is opened by reflection and read with a null target because
        // it is static.
        Field instance = AutoUpdates.class.getDeclaredField("instance");
        instance.setAccessible(true);
        assertNotNull(instance.get(null));
    }
}
