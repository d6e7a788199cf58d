/*
 * Wraps the install flow around ApkInstallProvider. canRequestPackageInstalls checks whether this
 * app may install packages, and openUnknownSourcesSettings sends the user to a screen where that
 * can be allowed. installApk hands an existing APK to the installer through a provider content URI
 * with a temporary read grant. The order of check, settings, then install is left to the caller;
 * installApk does not check the permission itself.
 */
package com.ralraro;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.File;

/**
 * Launches the system installer for APK files served through ApkInstallProvider.
 */
public final class ApkInstaller {

	private static final String TAG = "Unity";
	private static final String MIME_TYPE_APK = "application/vnd.android.package-archive";

	private ApkInstaller() {
	}

	/**
	 * Before Android O the device-wide unknown-sources setting decides, with a missing setting
	 * read as 0, meaning not allowed; from O the permission is per app and asked of the package
	 * manager. A null context gives false.
	 */
	public static boolean canRequestPackageInstalls(Context context) {
		if (context == null) {
			return false;
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return Settings.Secure.getInt(
				context.getContentResolver(),
				Settings.Secure.INSTALL_NON_MARKET_APPS,
				0) != 0;
		}

		PackageManager packageManager = context.getPackageManager();
		return packageManager != null && packageManager.canRequestPackageInstalls();
	}

	/**
	 * Tries screens from most to least specific and stops at the first that opens: this app's
	 * unknown-sources page and the general list, both on Android O and later only, then security
	 * settings, then this app's details page. Throws ActivityNotFoundException when none opens.
	 */
	public static void openUnknownSourcesSettings(Activity activity) {
		if (activity == null) {
			throw new IllegalArgumentException("activity is null");
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (tryOpenSettings(activity,
				new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())))) {
				return;
			}

			if (tryOpenSettings(activity, new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES))) {
				return;
			}
		}

		if (tryOpenSettings(activity, new Intent(Settings.ACTION_SECURITY_SETTINGS))) {
			return;
		}

		if (tryOpenSettings(activity,
			new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName())))) {
			return;
		}

		throw new ActivityNotFoundException("No settings activity available for APK install permission");
	}

	/**
	 * Adds FLAG_ACTIVITY_NEW_TASK to the given intent and turns a missing or forbidden activity
	 * into false, logging the action either way.
	 */
	private static boolean tryOpenSettings(Activity activity, Intent intent) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			activity.startActivity(intent);
			Log.i(TAG, "Opened APK install permission settings: " + intent.getAction());
			return true;
		} catch (ActivityNotFoundException | SecurityException ex) {
			Log.w(TAG, "Cannot open APK install permission settings: " + intent.getAction(), ex);
			return false;
		}
	}

	/**
	 * Rejects a null activity or a path that is not an existing regular file, then launches
	 * ACTION_INSTALL_PACKAGE with read permission granted on the provider URI. If no activity
	 * handles that, it retries ACTION_VIEW with the same URI and flags, and a failure there
	 * propagates to the caller.
	 */
	public static void installApk(Activity activity, String apkPath) {
		if (activity == null) {
			throw new IllegalArgumentException("activity is null");
		}

		File apkFile = new File(apkPath);
		if (!apkFile.isFile()) {
			throw new IllegalArgumentException("apk file not found: " + apkPath);
		}

		Uri apkUri = ApkInstallProvider.getUriForFile(activity, apkFile);
		Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
		intent.setDataAndType(apkUri, MIME_TYPE_APK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			Log.w(TAG, "ACTION_INSTALL_PACKAGE unavailable, fallback to ACTION_VIEW", ex);
			Intent fallback = new Intent(Intent.ACTION_VIEW);
			fallback.setDataAndType(apkUri, MIME_TYPE_APK);
			fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			fallback.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			activity.startActivity(fallback);
		}
	}
}
