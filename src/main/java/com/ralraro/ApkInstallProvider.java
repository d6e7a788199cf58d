package com.ralraro;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ApkInstallProvider extends ContentProvider {

	private static final String MIME_TYPE_APK = "application/vnd.android.package-archive";

	/**
	 * The path is encoded once here and again by appendPath, so its slashes stay inside one
	 * segment; getPathSegments undoes one encoding and resolveFile's Uri.decode the other. E.g.
	 * "/d/a.apk" is stored as "%252Fd%252Fa.apk" and read back as segment "%2Fd%2Fa.apk".
	 */
	public static Uri getUriForFile(Context context, File file) {
		return new Uri.Builder()
			.scheme(ContentResolver.SCHEME_CONTENT)
			.authority(context.getPackageName() + ".apkinstallprovider")
			.appendPath("apk")
			.appendPath(Uri.encode(file.getAbsolutePath()))
			.build();
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * Returns one row of display name and size in bytes whatever projection is passed; an
	 * unresolvable URI yields null.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
						String[] selectionArgs, String sortOrder) {
		File file;
		try {
			file = resolveFile(uri);
		} catch (FileNotFoundException ex) {
			return null;
		}

		MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
		cursor.addRow(new Object[] { file.getName(), file.length() });
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return MIME_TYPE_APK;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("Insert is not supported");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Delete is not supported");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Update is not supported");
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		if (!TextUtils.equals(mode, "r")) {
			throw new FileNotFoundException("Only read mode is supported");
		}

		File file = resolveFile(uri);
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
		// Goes through openFile so the mode and path rules apply; the length is left unknown,
		// meaning the whole file.
		ParcelFileDescriptor fd = openFile(uri, mode);
		return new AssetFileDescriptor(fd, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
	}

	/**
	 * Segment 0 is the fixed "apk" prefix and segment 1 the encoded path, so fewer than two
	 * segments are rejected; the location check runs before the existence check.
	 */
	private File resolveFile(Uri uri) throws FileNotFoundException {
		if (uri == null || uri.getPathSegments().size() < 2) {
			throw new FileNotFoundException("Invalid APK uri");
		}

		String encodedPath = uri.getPathSegments().get(1);
		File file = new File(Uri.decode(encodedPath));
		if (!isAllowedFile(file)) {
			throw new FileNotFoundException("APK path is outside app storage");
		}
		if (!file.isFile()) {
			throw new FileNotFoundException("APK file not found");
		}
		return file;
	}

	private boolean isAllowedFile(File file) {
		Context context = getContext();
		if (context == null) {
			return false;
		}

		try {
			String target = file.getCanonicalPath();
			return isPathInside(target, context.getFilesDir())
				|| isPathInside(target, context.getCacheDir())
				|| isPathInside(target, context.getExternalFilesDir(null));
		} catch (IOException ex) {
			return false;
		}
	}

	/**
	 * Matches the base itself or anything below it; adding the separator keeps "/files2/x" from
	 * matching base "/files". A null base, as getExternalFilesDir gives when storage is
	 * unavailable, never matches.
	 */
	private boolean isPathInside(String target, File base) throws IOException {
		if (base == null) {
			return false;
		}
		String basePath = base.getCanonicalPath();
		return target.equals(basePath) || target.startsWith(basePath + File.separator);
	}
}
