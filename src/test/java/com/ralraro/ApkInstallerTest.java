/*
 * Robolectric tests for ApkInstaller and ApkInstallProvider. Each test builds a fresh activity and
 * drives the installer's static methods with it. Started intents are read back through the
 * activity's shadow. Calls to the provider go through the activity's own ContentResolver, so they
 * cover the permission check, the order of the settings fallbacks, the install intent, and which
 * files the provider will serve.
 */
package com.ralraro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ApkInstallerTest {
    private Activity activity;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        // The activity is rebuilt before every test and placed in UnityPlayer.currentActivity, so
        // code that reads that field sees this test's activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        resolver = activity.getContentResolver();
    }

    /** Makes the host refuse every activity but those handling these intents. */
    private void onlyResolvable(Intent... intents) {
        // With activity checking on, startActivity throws ActivityNotFoundException for any intent
        // that has no registered ResolveInfo, so only the given intents can start.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        for (Intent intent : intents) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            // The package "android" is the one that the later removeResolveInfosForIntent calls
            // name, so a test can make one intent unresolvable again.
            info.activityInfo.packageName = "android";
            info.activityInfo.name = intent.getAction();
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
        }
    }

    private File apk(File dir, String name) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        // The file holds exactly four bytes, so the provider tests can expect a SIZE of 4 and a
        // first byte of 'P'.
        Files.write(file.toPath(), new byte[] {'P', 'K', 3, 4});
        return file;
    }

    @Test
    public void installPermission() {
        // A null activity gives false rather than throwing.
        assertFalse(ApkInstaller.canRequestPackageInstalls(null));
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(ApkInstaller.canRequestPackageInstalls(activity));
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        assertFalse(ApkInstaller.canRequestPackageInstalls(activity));

        // Activity checking is off here, so the first intent that openUnknownSourcesSettings
        // starts is the one recorded.
        ApkInstaller.openUnknownSourcesSettings(activity);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.getAction());
        assertEquals(Uri.parse("package:com.melnerel.froggo"), intent.getData());
    }

    @Test
    public void unknownSourcesSettingsFallBackInOrder() {
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.melnerel.froggo"));
        Intent security = new Intent(Settings.ACTION_SECURITY_SETTINGS);
        // ACTION_MANAGE_UNKNOWN_APP_SOURCES cannot resolve here, so the method must fall back;
        // since both remaining intents resolve, the security screen is tried before app details.
        onlyResolvable(details, security);
        ApkInstaller.openUnknownSourcesSettings(activity);
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(activity.getPackageManager()).removeResolveInfosForIntent(security, "android");
        ApkInstaller.openUnknownSourcesSettings(activity);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Once nothing resolves, the ActivityNotFoundException reaches the caller uncaught.
        shadowOf(activity.getPackageManager()).removeResolveInfosForIntent(details, "android");
        assertThrows(ActivityNotFoundException.class, () -> ApkInstaller.openUnknownSourcesSettings(activity));
    }

    @Test
    public void installApkServesTheFileThroughTheProvider() throws Exception {
        // The space in the name checks that the display name survives the encoding of the URI.
        File file = apk(new File(activity.getFilesDir(), "updates"), "game 2.apk");
        ApkInstaller.installApk(activity, file.getPath());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, intent.getAction());
        // The flags are masked so the check passes whatever other flags the installer sets.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri uri = intent.getData();
        assertEquals("com.melnerel.froggo.apkinstallprovider", uri.getAuthority());

        assertEquals("application/vnd.android.package-archive", resolver.getType(uri));
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("game 2.apk", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(4L, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        try (InputStream in = resolver.openInputStream(uri)) {
            assertEquals('P', in.read());
        }
        // The provider serves files read-only, so a write open fails with FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(uri));
        // A path to a file that does not exist is rejected before any intent starts.
        assertThrows(IllegalArgumentException.class, () -> ApkInstaller.installApk(activity, file.getPath() + ".missing"));
    }

    @Test
    public void installApkFallsBackToView() throws Exception {
        File file = apk(activity.getCacheDir(), "game.apk");
        // Only ACTION_VIEW resolves, so ACTION_INSTALL_PACKAGE fails and the installer must retry
        // with a view intent. The URI is built by the same getUriForFile so that it matches the
        // intent that installApk creates.
        onlyResolvable(new Intent(Intent.ACTION_VIEW).setDataAndType(
            ApkInstallProvider.getUriForFile(activity, file), "application/vnd.android.package-archive"));
        ApkInstaller.installApk(activity, file.getPath());
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void providerServesOnlyFilesInAppStorage() throws Exception {
        File files = activity.getFilesDir();
        // The sibling directory's name begins with the files directory's name, so a plain
        // string-prefix test on the path would wrongly accept it.
        File sibling = apk(new File(files.getParentFile(), files.getName() + "2"), "a.apk");
        // The ".." segment leads into the sibling directory, so the provider has to judge the
        // resolved path and not the text of the path.
        File escaping = new File(files, "../" + files.getName() + "2/a.apk");
        File outside = apk(Files.createTempDirectory("outside").toFile(), "a.apk");
        File external = apk(activity.getExternalFilesDir(null), "a.apk");
        // Every one of these, including a missing file inside the files directory, must give a
        // null cursor instead of an error.
        for (File file : new File[] {sibling, escaping, outside, new File(files, "missing.apk")}) {
            assertNull(file.getPath(), resolver.query(ApkInstallProvider.getUriForFile(activity, file), null, null, null, null));
        }
        Uri uri = ApkInstallProvider.getUriForFile(activity, external);
        // The path is encoded once by getUriForFile and once more as a path segment.
        assertTrue(uri.getEncodedPath().startsWith("/apk/" + Uri.encode(Uri.encode("/"))));
        // Decoding segment 1 once gives back the file path unchanged.
        assertEquals(external.getPath(), Uri.decode(uri.getPathSegments().get(1)));
        assertTrue(resolver.query(uri, null, null, null, null).moveToFirst());
        // Any mode other than read is refused.
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(uri, "rw"));
        // A URI with only the "apk" segment and no file path is refused.
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(uri.buildUpon().path("apk").build(), "r"));
    }
}
