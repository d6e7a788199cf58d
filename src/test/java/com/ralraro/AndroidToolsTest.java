package com.ralraro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidToolsTest {
    private Activity activity;
    private AndroidTools tools;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        tools = new AndroidTools();
    }

    @After
    public void tearDown() {
        UnityPlayer.currentActivity = null;
    }

    @Test
    public void appInfoComesFromTheManifest() {
        assertTrue(tools.Init());
        assertEquals("com.melnerel.froggo", tools.GetBundleId());
        assertEquals("1.0.209", tools.GetBundleVersion());
        assertEquals(206L, tools.GetAppVersionCode());
        assertEquals(Build.VERSION.SDK_INT, tools.GetAndroidVersion());
    }

    @Test
    public void initFailsWithoutCurrentActivity() {
        UnityPlayer.currentActivity = null;
        assertFalse(tools.Init());
    }
}
