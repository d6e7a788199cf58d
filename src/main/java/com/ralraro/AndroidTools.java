/*
 * Bundles Android helpers for a Unity player activity: asset lookup and copying to device storage,
 * app identity and version, storage and battery readings, APK install and URL intents, a spinner
 * dialog, and notification permission checks. Most calls reach the platform through mActivity,
 * which Init or a lazy fallback fills from UnityPlayer.currentActivity. DataExist, FileExistEx,
 * FileExist, CopyAFile(String) and InstallApk have no fallback and need a successful Init first.
 * Batch copying keeps state: BeginCopyDataFiles fills mCopyFiles with every asset file under a
 * path. CopyAFile(String) or GetNeedCopyFileName then walk that list by index, and EndCopyDataFile
 * releases the lists.
 */
package com.ralraro;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class AndroidTools
{
	private static final String CHECK_OP_NO_THROW = "checkOpNoThrow";
	private static final String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";

	/**
	 * Activity used for assets, package info and intents; null until Init or one of the lazy
	 * fallbacks copies UnityPlayer.currentActivity into it.
	 */
	private Activity mActivity;

	String errorString;
	String mMessageInfo;
	String mPositiveButton;
	String mTitleInfo;
	String[] errorInfoStrings = {"", "1", "2", "3", "4"};

	StringBuffer strBuffer = new StringBuffer(100);

	/**
	 * Relative asset paths queued by BeginCopyDataFiles through GetDataFiles; EndCopyDataFile sets
	 * it to null, so BeginCopyDataFiles must run again before the next batch.
	 */
	List<String> mCopyFiles = new ArrayList<String>(128);
	List<String> mCopyFolders = new ArrayList<String>(128);
	/**
	 * Index of the next mCopyFiles entry that CopyAFile(String) copies, advanced once per call;
	 * only EndCopyDataFile resets it to 0, so each new batch should follow an EndCopyDataFile
	 * call.
	 */
	int mCurrCopy = 0;

	/**
	 * Returns false, leaving mActivity null, when Unity has no current activity yet; the methods
	 * without a lazy fallback must not be called until this has returned true.
	 */
	public boolean Init()
	{
		mActivity = UnityPlayer.currentActivity;
		if (mActivity == null) {
			Log.d("Unity", "mActivity == null");
			return false;
		}
		return true;
	}

	/**
	 * Free bytes are available blocks times block size, e.g. 250000 blocks of 4096 bytes give
	 * 1024000000 bytes; both values are held as long before multiplying, so large volumes do not
	 * overflow int.
	 */
	private long GetSDFreeSize(String path)
	{
		StatFs statFs = new StatFs(path);
		long blockSize = statFs.getBlockSize();
		long availableBlocks = statFs.getAvailableBlocks();
		return availableBlocks * blockSize;
	}

	/**
	 * Lists strDataName inside the APK assets and reports true only when that listing has at least
	 * one entry, so a folder with contents counts; an I/O error gives false.
	 */
	public boolean DataExist(String strDataName)
	{
		Log.d("Unity", "check data" + strDataName);
		boolean  bResult = false;
		try
		{
			String[] fileNames = mActivity.getResources().getAssets().list(strDataName);
			if (fileNames.length != 0)
			{
				bResult = true;
			}
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
			return false;
		}
		return bResult;
	}

	/**
	 * Existence is tested by opening the asset as a stream and closing it at once; any IOException
	 * returns false, and the copy routines rely on this to tell files from folders.
	 */
	public boolean FileExistEx(String strDataName)
	{
		try {
			InputStream ins = mActivity.getResources().getAssets().open(strDataName);
			// if it can be opened, the file exists.
			ins.close();
		} catch (IOException e) {
			// This means file does not exist.
			return false;
		}
		return true;
	}

	/**
	 * Splits the path at its last '/', lists the parent asset folder and looks for an exact name
	 * match; e.g. "data/a.bin" lists "data" and searches for "a.bin", while "a.bin" with no slash
	 * lists the asset root "".
	 */
	public boolean FileExist(String strAppPath)
	{
		try
		{
			int slash = strAppPath.lastIndexOf('/');
			String name = strAppPath.substring(slash + 1);
			String[] fileNames = mActivity.getResources().getAssets().list(slash < 0 ? "" : strAppPath.substring(0, slash));
			if (null == fileNames){
				return false;
			}
			for (int i = 0; i < fileNames.length; i++) {
				String fileName = fileNames[i];
				if(fileName != null && fileName.equals(name)){
					return true;
				}
			}
		}
		catch (IOException e1)
		{
			return false;
		}
		return false;
	}
	/**
	 * Copies mCopyFiles[mCurrCopy] from assets to strPath plus that relative name, then advances
	 * the cursor; e.g. strPath "/files/" and entry "b/c.dat" write "/files/b/c.dat". strPath must
	 * end with a separator and the destination folder must already exist, because CopyFile creates
	 * none. Always returns 1, even when the copy was only logged as failed.
	 */
	public int CopyAFile(String strPath)
	{
		String strSrcFileName = mCopyFiles.get(mCurrCopy);
		String strDestFileName = strPath + mCopyFiles.get(mCurrCopy);
		CopyFile(strSrcFileName, strDestFileName);
		mCurrCopy++;
		return 1;
	}

	/**
	 * Streams one asset into a file in 1 MiB chunks; the output is opened before the asset, so a
	 * missing asset still leaves an empty file at strPath, and every failure is logged rather than
	 * thrown.
	 */
	private void CopyFile(String filename, String strPath)
	{
		try (FileOutputStream objout = new FileOutputStream(strPath);
            InputStream objins = mActivity.getResources().getAssets().open(filename))
        {
            byte[] buff = new byte[1048576];
            int length = 0;
            while((length = objins.read(buff)) > 0){
                objout.write(buff, 0, length);
            }
        }
        catch(Exception e){
            Log.d("Unity", e.toString());
        }
	}

	/**
	 * Releases the queued lists and resets the cursor; after this, CopyAFile(String) and
	 * GetNeedCopyFileName need a fresh BeginCopyDataFiles.
	 */
	public void EndCopyDataFile()
	{
		mCopyFiles = null;
		mCopyFolders = null;
		mCurrCopy = 0;
	}

	public void InstallApk(String apkPath)
	{
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		File apkFile = new File(apkPath);
		intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		mActivity.startActivity(intent);
	}

	/**
	 * Dialog shared by ShowProgressDialog and CancleProgressDialog, read and written only inside
	 * the runnables they post to the UI thread.
	 */
	ProgressDialog mProgressDialog = null;
	/**
	 * Builds a non-cancellable spinner on the UI thread, since Android dialogs must be created
	 * there; does nothing when mActivity is still null.
	 */
	public void ShowProgressDialog(final String titleInfo, final String messageInfo){
		if (mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mProgressDialog = new ProgressDialog(UnityPlayer.currentActivity);
					//设置ProgressDialog 的进度条样式为旋转样式
					mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					//设置ProgressDialog 标题
					mProgressDialog.setTitle(titleInfo);
					//设置ProgressDialog 提示信息
					mProgressDialog.setMessage(messageInfo);
					//设置dialog 的进度条是否不明确
					mProgressDialog.setIndeterminate(false);
					//设置ProgressDialog 是否可以按返回键取消
					mProgressDialog.setCancelable(false);
					//设置点击对话框外部是否取消
					mProgressDialog.setCanceledOnTouchOutside(false);
					//显示
					mProgressDialog.show();
				}
			});
		}
	}
	
	public void CancleProgressDialog() {
		if (mActivity != null) {
			// Posted like the show, so a cancel right after it closes the dialog that it makes.
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The null check lets a cancel with no dialog shown, or a repeated cancel,
					// pass quietly.
					if (mProgressDialog != null){
						mProgressDialog.cancel();
						mProgressDialog = null;
					}
				}
			});
		}
	}

	/**
	 * Recursively mirrors an asset folder onto device storage: names that open as files are
	 * copied, replacing any existing file, and other names are treated as folders and copied by a
	 * recursive call. A root call with assetsDir "" expects sdcardDir to end with '/'; e.g.
	 * CopyAssets("", "/sd/game/") copies folder "x" through CopyAssets("x", "/sd/game/x/"). An
	 * unlistable folder returns silently, and a per-entry I/O error is printed while the loop goes
	 * on.
	 */
	public void CopyAssets(String assetsDir, String sdcardDir){
		if(mActivity == null) {
			mActivity = UnityPlayer.currentActivity;
		}

		String[] pathList = null;
		try {
			pathList = mActivity.getResources().getAssets().list(assetsDir);
		} catch (IOException e) { //无法列出目录则直接返回
			return;
		}
		File dir = new File(sdcardDir);
		if (!dir.exists()) { //如果文件夹不存在
			//则建立新文件夹
			dir.mkdirs();
		}
		for (int i = 0; i < pathList.length; i++) {
			try {
				String path = pathList[i];
				// Asset paths get a '/' joiner only below the root, because the root is the empty
				// string.
				String filePath = assetsDir.length() != 0 ? assetsDir + "/" + path : path;
				//如果当前名字能作为文件打开则为文件名
				if (FileExistEx(filePath)) {
					File file = new File(dir, path);
					if(file.exists()){
						file.delete();
					}
					
					//根据assets的文件路径获取文件的输入流
					try (InputStream in = mActivity.getResources().getAssets().open(filePath);
						//根据sdcard路径以及文件名称创建文件输出流
						OutputStream out = new FileOutputStream(file)) {
						byte[] b = new byte[63];
						int len = 0;
						while ((len = in.read(b)) > 0) {
							out.write(b, 0, len);
						}
					}
				} else {
					//如果当前获得的不是文件名则认为是文件夹
					//再次调用复制文件方法; 同时合成新的路径
					String strNextSdcardDir = null;
					if(assetsDir.length() == 0) {
						strNextSdcardDir = sdcardDir + path + "/";
					} else {
						strNextSdcardDir = sdcardDir + "/" + path + "/";
					}
					String strNextAssetsDir = null;
					if(assetsDir.length() == 0) {
						strNextAssetsDir = path;
					} else {
						strNextAssetsDir = assetsDir + "/" + path;
					}
					CopyAssets(strNextAssetsDir, strNextSdcardDir);

				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the free bytes of the primary external storage, or 0 when it is not mounted.
	 */
	public long GetInstallAssetsSDCardSize() {
		String strStatus = Environment.getExternalStorageState();
		if (!strStatus.equals(Environment.MEDIA_MOUNTED)) {
			return 0L;
		}

		String strSDCardPath = Environment.getExternalStorageDirectory().getPath();
		return GetSDFreeSize(strSDCardPath);
	}

	public void OpenUrl(String url) {	  
        Uri uri = Uri.parse(url);  
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
        UnityPlayer.currentActivity.startActivity(intent);  
        }  

	public String GetBundleId() {
		if(mActivity == null) {
			mActivity = UnityPlayer.currentActivity;
		}
		return mActivity.getPackageName();
	}

	/**
	 * Returns the versionName from the package manager, or "" if the lookup throws.
	 */
	public String GetBundleVersion() {
		if(mActivity == null) {
			mActivity = UnityPlayer.currentActivity;
		}
		try {
			return mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Reads the version code the way each API level allows: the int versionCode field before
	 * Android P, getLongVersionCode from P on, which also carries versionCodeMajor in the upper 32
	 * bits. Returns 0 when the lookup fails.
	 */
	public long GetAppVersionCode() {
		if(mActivity == null) {
			mActivity = UnityPlayer.currentActivity;
		}
		long appBuild = 0L;
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.P) {
			PackageManager pManager = mActivity.getPackageManager();
			try {
				appBuild = pManager.getPackageInfo(mActivity.getPackageName(), 0).versionCode;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			PackageManager pManager = mActivity.getPackageManager();
			try {
				appBuild = pManager.getPackageInfo(mActivity.getPackageName(), 0).getLongVersionCode();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return appBuild;
	}

	/**
	 * Returns the app's private files directory path, or "" when no activity is available.
	 */
	public String GetFilesDirPath() {
		if(mActivity == null) {
			mActivity = UnityPlayer.currentActivity;
		}
		String path = "";
		if(mActivity != null) {
			path = mActivity.getFilesDir().getPath();
		}
		return path;
	}
	
	/**
	 * Returns "" instead of a path when external storage is not mounted.
	 */
	public String GetSDCardPath() {
	    String strStatus = Environment.getExternalStorageState();
	    boolean sdCardExist = strStatus.equals(Environment.MEDIA_MOUNTED);
	    if (!sdCardExist) {
			return "";
		}

	    return Environment.getExternalStorageDirectory().getPath();
	}
	public void InstallApp(String strPath) {
		if(mActivity == null) {
			mActivity = UnityPlayer.currentActivity;
		}
		Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        File apkFile = new File(strPath);
        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        mActivity.startActivity(intent);
	}
	
	/**
	 * Starts a batch by replacing mCopyFiles with an empty list and filling it through
	 * GetDataFiles; returns the number of queued files.
	 */
	public int BeginCopyDataFiles(String strRelativePath)
	{
		mCopyFiles = new ArrayList<String>(128);
		return GetDataFiles(strRelativePath);
	}
	
	/**
	 * Depth-first walk of the asset tree: each name that opens as a file is appended to mCopyFiles
	 * and counted, and each other name is walked recursively. E.g. root "" holding "a.txt" and
	 * folder "b" with "c.dat" queues "a.txt" and "b/c.dat" and returns 2. Needs mCopyFiles
	 * non-null, so call it through BeginCopyDataFiles; an unlistable path returns 0.
	 */
	public int GetDataFiles(String strRelativePath)
	{
		if(mActivity == null) {
			mActivity = UnityPlayer.currentActivity;
		}
		int iCount = 0;
		
		String[] fileNames = null;
		try
		{
			fileNames = mActivity.getResources().getAssets().list(strRelativePath);
		}
		catch (IOException e1)
		{
			Log.d("Unity", "search error..." + e1.toString());
			return 0;
		}
		if(fileNames.length > 0)
		{
			for (int i=0; i<fileNames.length; i++)
			{				
				String filename = fileNames[i];
				int iRes;
				if (strRelativePath.length() > 0) {
					if (FileExistEx(strRelativePath + "/" + filename))
					{
						mCopyFiles.add(strRelativePath + "/" + filename);
						iCount += 1;
					} else 
					{
						iRes = GetDataFiles(strRelativePath + "/" + filename);
						iCount += iRes;
					}
				} else {
					if (FileExistEx(filename)) {
						mCopyFiles.add(filename);
						iCount += 1;
					}
					else
					{
						iRes = GetDataFiles(filename);
						iCount += iRes;
					}
				}
			}
		}
		else
		{
			// An empty listing is taken to be a file name or an empty folder, so the path itself
			// is queued and counted.
			mCopyFiles.add(strRelativePath);
			iCount += 1;
		}
		return iCount;
	}

	/**
	 * Returns the direct entries of an asset folder, or null when it cannot be listed.
	 */
	public String[] GetFolderFiles(String strRelativePath) {
		if(mActivity == null) {
			mActivity = UnityPlayer.currentActivity;
		}
		String[] fileNames = null;
		try
		{
			fileNames = mActivity.getResources().getAssets().list(strRelativePath);
		}
		catch (IOException e1)
		{
			return null;
		}
		return fileNames;
	}

	/**
	 * Returns the queued relative path at iIdx, or "" when iIdx is past the end of the batch.
	 */
	public String GetNeedCopyFileName(int iIdx)
	{
		if(mCopyFiles.size() <= iIdx)
		{
			return "";
		}
		return mCopyFiles.get(iIdx);
	}

	/**
	 * Copies one named asset to strPath, deleting any old file first and creating missing parent
	 * folders; I/O errors are logged, not thrown, and no batch state is used.
	 */
	public void CopyAFile(String filename, String strPath) {
		if (mActivity == null) {
			mActivity = UnityPlayer.currentActivity;
		}
		try {
			File file = new File(strPath);
			if(file.exists()){
				file.delete();
			}
			File parent_file = file.getParentFile();
			if (!parent_file.exists()) {
				parent_file.mkdirs();
			}
			try (InputStream in = mActivity.getResources().getAssets().open(filename);
				OutputStream out = new FileOutputStream(file)) {
				byte[] b = new byte[63];
				int len = 0;
				while ((len = in.read(b)) > 0) {
					out.write(b, 0, len);
				}
			}
		} catch (IOException e) {
			Log.d("Unity", e.toString());
		}
	}

	/**
	 * Reads the sticky ACTION_BATTERY_CHANGED broadcast, which registerReceiver with a null
	 * receiver returns without registering anything, and yields level divided by scale; e.g. level
	 * 45 of scale 100 gives 0.45. Returns -1 when the broadcast is missing, level or scale is 0,
	 * or any call throws.
	 */
	public float GetBatteryLevel() {
		float fBatteryPct = -1;

		try {
			if (null == mActivity) {
				mActivity = UnityPlayer.currentActivity;
			}
			IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			Intent batteryStatus = mActivity.registerReceiver(null, ifilter);
			if (null != batteryStatus) {
				int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 0);

				if (level > 0 && scale > 0) {
					fBatteryPct = (float) level / scale;
				}
			}
		} catch (Exception e) {
			Log.d("Unity", e.toString());
		}

		return  fBatteryPct;
	}

	public int GetAndroidVersion() {
		return android.os.Build.VERSION.SDK_INT;
	}

	/**
	 * Chooses the check by API level: from Android O the notification service's per-package
	 * switch, before that the AppOps post-notification op.
	 */
	private boolean GetNotificationpermissions(Context context) {
		boolean isOpened = false;
		if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.O)
		{
			isOpened = isEnableV26(context);
		}
		else
		{
			isOpened = isEnabledV19(context);
		}
		return isOpened;
	}

	/**
	 * Looks up AppOpsManager.checkOpNoThrow with an int op code, reads the OP_POST_NOTIFICATION
	 * code by reflection, and asks whether that op is MODE_ALLOWED for this app's uid and package.
	 * Any reflection failure is printed and reported as false.
	 */
	private static boolean isEnabledV19(Context context) {
		final AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
		ApplicationInfo appInfo = context.getApplicationInfo();
		String pkg = context.getApplicationContext().getPackageName();
		int uid = appInfo.uid;

		Class appOpsClass = null;
		try {
			appOpsClass = Class.forName(AppOpsManager.class.getName());
			Method checkOpNoThrowMethod = appOpsClass.getMethod(CHECK_OP_NO_THROW, Integer.TYPE, Integer.TYPE,
					String.class);
			Field opPostNotificationValue = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION);

			int value = (int) opPostNotificationValue.get(Integer.class);
			return ((int) checkOpNoThrowMethod.invoke(appOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Gets the notification service binder through NotificationManager.getService and calls
	 * areNotificationsEnabledForPackage(pkg, uid) on it by reflection. If any step throws,
	 * notifications are reported as enabled, the opposite default from isEnabledV19.
	 */
	private static boolean isEnableV26(Context context) {
		ApplicationInfo appInfo = context.getApplicationInfo();
		String pkg = context.getApplicationContext().getPackageName();
		int uid = appInfo.uid;
		try {
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Class notificationManagerClass = notificationManager.getClass();
			Method getServiceMethod = notificationManagerClass.getDeclaredMethod("getService");
			getServiceMethod.setAccessible(true);
			Object iNotificationManager = getServiceMethod.invoke(notificationManager);
			Method areNotificationsEnabledForPackageMethod = iNotificationManager.getClass().getDeclaredMethod("areNotificationsEnabledForPackage",
					String.class, Integer.TYPE);
			areNotificationsEnabledForPackageMethod.setAccessible(true);
			return (boolean)areNotificationsEnabledForPackageMethod.invoke(iNotificationManager,pkg,uid);
		} catch (Exception e) {
			return true;
		}
	}

	/**
	 * Opens the app's notification settings page; Android O and later read the package from the
	 * EXTRA_APP_PACKAGE key, older releases from the app_package and app_uid extras.
	 */
	private void RequestNotificationpermissions(Context context)
	{
		Intent intent = new Intent();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
			intent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
		}
		else
		{
			intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
			intent.putExtra("app_package", context.getPackageName());
			intent.putExtra("app_uid", context.getApplicationInfo().uid);
		}
		context.startActivity(intent);
	}

	/**
	 * Uses UnityPlayer.currentActivity directly, so it does not depend on Init.
	 */
	public boolean IsNotifyEnabled() {
		return GetNotificationpermissions(UnityPlayer.currentActivity);
	}

	public void RequestNotify()
	{
		RequestNotificationpermissions(UnityPlayer.currentActivity);
	}

	/**
	 * Removes every notification this app has posted.
	 */
	public void ClearNotification()
	{
		NotificationManager notificationManager = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null)
		{
			notificationManager.cancelAll();
		}
	}
}
