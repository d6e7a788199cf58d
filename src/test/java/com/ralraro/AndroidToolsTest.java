/*
 * Checks AndroidTools, the helper Unity calls for app info, assets, storage, dialogs, intents,
 * battery and notifications, under Robolectric. Each test sets UnityPlayer.currentActivity before
 * Init, since the tools read the activity from there, and clears it afterwards. The data assets,
 * a.txt, sub/b.txt and v1.0/c with alpha, bravo and charlie lines, are the fixtures the asset and
 * copy tests expect, and intents are read back from the shadow activity.
 */
package com.ralraro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidToolsTest {
    private Activity activity;
    private AndroidTools tools;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        tools = new AndroidTools();
        tools.Init();
    }

    @After
    public void tearDown() {
        UnityPlayer.currentActivity = null;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void appInfoComesFromTheManifest() {
        // The expected values come from the test build's manifest, the SDK level from the host's
        // Build.
        assertEquals("com.melnerel.froggo", tools.GetBundleId());
        assertEquals("1.0.209", tools.GetBundleVersion());
        assertEquals(206L, tools.GetAppVersionCode());
        assertEquals(Build.VERSION.SDK_INT, tools.GetAndroidVersion());
        UnityPlayer.currentActivity = null;
        assertFalse(new AndroidTools().Init());
    }

    @Test
    public void assetChecks() {
        // DataExist is true only for a folder, FileExistEx only for a file, and FileExist for
        // either.
        assertTrue(tools.DataExist("data"));
        assertFalse(tools.DataExist("data/a.txt"));
        assertTrue(tools.FileExistEx("data/a.txt"));
        assertFalse(tools.FileExistEx("data/missing.txt"));
        assertTrue(tools.FileExist("data"));
        assertTrue(tools.FileExist("data/a.txt"));
        assertTrue(tools.FileExist("data/sub"));
        assertFalse(tools.FileExist("data/missing.txt"));
        assertTrue(Arrays.asList(tools.GetFolderFiles("data")).containsAll(Arrays.asList("a.txt", "sub")));
    }

    @Test
    public void stepByStepCopy() throws Exception {
        // data/sub lists one file; an index past the list gives an empty name, and CopyAFile(dest)
        // copies the next file to dest plus its asset path, returning 1 here, once that folder
        // exists.
        assertEquals(1, tools.BeginCopyDataFiles("data/sub"));
        assertEquals("data/sub/b.txt", tools.GetNeedCopyFileName(0));
        assertEquals("", tools.GetNeedCopyFileName(1));
        new File(activity.getFilesDir(), "data/sub").mkdirs();
        assertEquals(1, tools.CopyAFile(activity.getFilesDir() + "/"));
        assertEquals("bravo\n", read(new File(activity.getFilesDir(), "data/sub/b.txt")));
        // EndCopyDataFile resets the walk so a new Begin lists from scratch.
        tools.EndCopyDataFile();
        assertEquals(1, tools.BeginCopyDataFiles("data/sub"));
        assertEquals("data/sub/b.txt", tools.GetNeedCopyFileName(0));
    }

    @Test
    public void dataFilesCountEachFileAndEachEmptyListing() {
        // The count spans the whole tree, and index count returns the empty name; folders such as
        // data/sub are not listed.
        int count = tools.BeginCopyDataFiles("data");
        List<String> names = new ArrayList<>();
        for (int i = 0; i <= count; i++) names.add(tools.GetNeedCopyFileName(i));
        assertEquals("", names.remove(count));
        assertTrue(names.containsAll(Arrays.asList("data/a.txt", "data/sub/b.txt")));
        assertFalse(names.contains("data/sub"));
        // A plain file or a missing path lists nothing and is counted as itself.
        assertEquals(1, tools.BeginCopyDataFiles("data/a.txt"));
        assertEquals("data/a.txt", tools.GetNeedCopyFileName(0));
        assertEquals(1, tools.BeginCopyDataFiles("missing"));
    }

    @Test
    public void folderAndFileCopy() throws Exception {
        File dir = new File(activity.getFilesDir(), "copy");
        // CopyAssets rebuilds the asset tree under dir, subfolders included.
        tools.CopyAssets("data", dir.getPath());
        assertEquals("alpha\n", read(new File(dir, "a.txt")));
        assertEquals("bravo\n", read(new File(dir, "sub/b.txt")));
        // A folder with a dot in its name, holding a file with none.
        assertEquals("charlie\n", read(new File(dir, "v1.0/c")));

        File target = new File(activity.getFilesDir(), "x/y/b.txt");
        target.getParentFile().mkdirs();
        Files.write(target.toPath(), "old content".getBytes());
        // An existing file is overwritten, not appended to, and the missing new folder is created
        // by the copy itself.
        tools.CopyAFile("data/sub/b.txt", target.getPath());
        assertEquals("bravo\n", read(target));
        tools.CopyAFile("data/a.txt", new File(activity.getFilesDir(), "new/a.txt").getPath());
        assertEquals("alpha\n", read(new File(activity.getFilesDir(), "new/a.txt")));
    }

    @Test
    public void storage() {
        assertEquals(activity.getFilesDir().getPath(), tools.GetFilesDirPath());
        // Without mounted external storage the path is empty and the size 0.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals("", tools.GetSDCardPath());
        assertEquals(0L, tools.GetInstallAssetsSDCardSize());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String path = Environment.getExternalStorageDirectory().getPath();
        assertEquals(path, tools.GetSDCardPath());
        // 2000 blocks, 1000 free and 1000 available; the size is available blocks times
        // ShadowStatFs.BLOCK_SIZE.
        ShadowStatFs.registerStats(path, 2000, 1000, 1000);
        assertEquals(1000L * ShadowStatFs.BLOCK_SIZE, tools.GetInstallAssetsSDCardSize());
    }

    @Test
    public void progressDialogShowsAndCancels() throws Exception {
        tools.ShowProgressDialog("Loading", "Please wait");
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Loading", shadowOf(dialog).getTitle());
        assertEquals("Please wait", shadowOf(dialog).getMessage());
        tools.CancleProgressDialog();
        assertFalse(dialog.isShowing());

        // Unity calls from its own thread: a cancel right after the show still closes the dialog.
        Thread unity = new Thread(() -> {
            tools.ShowProgressDialog("Loading", "Please wait");
            tools.CancleProgressDialog();
        });
        unity.start();
        unity.join();
        // The other thread's calls are posted to the main looper and run here in order, so the new
        // dialog ends up closed.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void urlAndInstallerIntents() {
        tools.OpenUrl("https://example.com/help");
        Intent url = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, url.getAction());
        assertEquals(Uri.parse("https://example.com/help"), url.getData());

        // InstallApk points a package-archive intent at a file URI and adds
        // FLAG_ACTIVITY_NEW_TASK; InstallApp starts the same intent without it.
        tools.InstallApk("/sdcard/game.apk");
        Intent apk = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.fromFile(new File("/sdcard/game.apk")), apk.getData());
        assertEquals("application/vnd.android.package-archive", apk.getType());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, apk.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        tools.InstallApp("/sdcard/game.apk");
        Intent app = shadowOf(activity).getNextStartedActivity();
        assertTrue(apk.filterEquals(app));
        assertEquals(0, app.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void batteryLevelFromTheStickyBroadcast() {
        // Without a sticky battery broadcast the level is -1; level 45 of scale 100 gives 0.45.
        assertEquals(-1f, tools.GetBatteryLevel(), 0f);
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100));
        assertEquals(0.45f, tools.GetBatteryLevel(), 1e-6f);
    }

    @Test
    public void notifications() {
        // The notification service that the host hands to the reflection answers false.
        assertFalse(tools.IsNotifyEnabled());

        // Opens the app's notification settings for this package.
        tools.RequestNotify();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
        assertEquals("com.melnerel.froggo", settings.getStringExtra("android.provider.extra.APP_PACKAGE"));

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(1, new Notification());
        // Cancels every notification the app posted.
        tools.ClearNotification();
        assertEquals(0, shadowOf(manager).size());
    }
}
