package com.melnerel.froggo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.melnerel.boardgame.sdk.BleAdapter;
import com.melnerel.boardgame.sdk.BleAdapterCallback;
import com.melnerel.boardgame.sdk.BleConnection;
import com.melnerel.boardgame.sdk.BleConnectionCallback;
import com.melnerel.boardgame.stub.StandInPeripheral;
import com.ralraro.AndroidTools;
import com.ralraro.ApkInstaller;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * Does Unity's part under Robolectric: the calls that the game's C# scripts make through Unity's
 * Java bridge, against the stand-in board and die, printing what comes back.
 * Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private static final String BOARD = "C0:FF:EE:00:00:01";
    private static final String DIE = "C0:FF:EE:00:00:02";

    private Activity activity;

    /** The game's callback objects, which Unity proxies to C#. */
    static class Printer implements BleAdapterCallback, BleConnectionCallback {
        private final String who;
        Printer(String who) { this.who = who; }
        @Override public void onStateChanged(int state) { System.out.println(who + " onStateChanged " + state); }
        @Override public void onScanResult(String address, String name, int rssi) { System.out.println(who + " onScanResult " + address + " " + name + " " + rssi); }
        @Override public void onScanError(int errorCode, String message) { System.out.println(who + " onScanError " + message); }
        @Override public void onConnectionStateChanged(BleConnection.ConnectionState state) { System.out.println(who + " onConnectionStateChanged " + state); }
        @Override public void onConnectionStateChanged(String state) { System.out.println(who + " onConnectionStateChanged " + state); }
        @Override public void onNotificationReceived(byte[] data) { System.out.println(who + " onNotificationReceived " + Arrays.toString(data)); }
        @Override public void onResponseReceived(byte[] data) { System.out.println(who + " onResponseReceived " + Arrays.toString(data)); }
        @Override public void onError(String message) { System.out.println(who + " onError " + message); }
    }

    private static void print(String call, Object result) {
        // A String array such as the GetFolderFiles listing would print as an array identity, so
        // it goes through Arrays.toString; anything else uses its own toString.
        System.out.println(call + " -> " + (result instanceof String[] ? Arrays.toString((String[]) result) : result));
    }

    /** The host runs what the Bluetooth stack and the devices have posted. */
    private static void idle() {
        // Robolectric keeps posted work queued on the main looper until this runs it; without it
        // no scan result, connection step or notification would print.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void printStarted() {
        // Pops the next intent the activity was asked to start, or null, so each print shows only
        // what the call just before it started.
        print("  started", shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void run() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // AndroidTools and the Bluetooth code read this static; Init returns false while it is
        // null.
        UnityPlayer.currentActivity = activity;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        StandInPeripheral board = new StandInPeripheral(BOARD, "Board");
        new StandInPeripheral(DIE, "Die");

        AndroidTools tools = new AndroidTools();
        print("Init", tools.Init());
        print("GetBundleId", tools.GetBundleId());
        print("GetBundleVersion", tools.GetBundleVersion());
        print("GetAppVersionCode", tools.GetAppVersionCode());
        print("GetAndroidVersion", tools.GetAndroidVersion());
        print("DataExist(data)", tools.DataExist("data"));
        print("FileExistEx(data/a.txt)", tools.FileExistEx("data/a.txt"));
        print("FileExist(data)", tools.FileExist("data"));
        print("GetFolderFiles(data)", tools.GetFolderFiles("data"));
        // The trailing slash matters, because CopyAFile(dest) and the File paths below append
        // asset names straight onto this string.
        String dest = tools.GetFilesDirPath() + "/";
        print("GetFilesDirPath", dest);
        // Begin lists every file under data and returns the count; GetNeedCopyFileName and
        // CopyAFile(dest) then walk that list one file per call until EndCopyDataFile resets it.
        int count = tools.BeginCopyDataFiles("data");
        print("BeginCopyDataFiles(data)", count);
        for (int i = 0; i < count; i++) {
            String name = tools.GetNeedCopyFileName(i);
            // Names such as data/sub/b.txt carry subfolders, so each parent folder under dest is
            // created before its file is copied, as the tests also do.
            new File(dest + name).getParentFile().mkdirs();
            print("GetNeedCopyFileName(" + i + ")", name);
            print("CopyAFile(dest)", tools.CopyAFile(dest));
        }
        tools.EndCopyDataFile();
        tools.CopyAssets("data", dest + "copy");
        print("CopyAssets(data, copy) then FileExists(copy/sub/b.txt)", new File(dest + "copy/sub/b.txt").isFile());
        tools.CopyAFile("data/a.txt", dest + "single/a.txt");
        print("CopyAFile(data/a.txt, single/a.txt) then length", new File(dest + "single/a.txt").length());
        print("GetSDCardPath", tools.GetSDCardPath());
        print("GetInstallAssetsSDCardSize", tools.GetInstallAssetsSDCardSize());
        tools.ShowProgressDialog("Loading", "Copying game data");
        tools.CancleProgressDialog();
        tools.OpenUrl("https://example.com/");
        printStarted();
        tools.InstallApk(dest + "update.apk");
        printStarted();
        tools.InstallApp(dest + "update.apk");
        printStarted();
        print("GetBatteryLevel", tools.GetBatteryLevel());
        print("IsNotifyEnabled", tools.IsNotifyEnabled());
        tools.RequestNotify();
        printStarted();
        tools.ClearNotification();

        print("ApkInstaller.canRequestPackageInstalls", ApkInstaller.canRequestPackageInstalls(activity));
        ApkInstaller.openUnknownSourcesSettings(activity);
        printStarted();
        // Writes the four bytes that open a ZIP archive, the format of an APK, so update.apk
        // exists for this install call; the earlier install calls ran before the file existed.
        try (FileOutputStream apk = new FileOutputStream(dest + "update.apk")) {
            apk.write(new byte[] {'P', 'K', 3, 4});
        }
        ApkInstaller.installApk(activity, dest + "update.apk");
        printStarted();

        BleAdapter ble = BleAdapter.newInstance(UnityPlayer.currentActivity, new Printer("adapter"));
        print("isBluetoothEnabled", ble.isBluetoothEnabled());
        ble.requestEnableBluetooth();
        ble.startScan();
        // The advertisement is reported only because the scan started first; after stopScan the
        // same call reaches no callback.
        board.advertise();
        idle();
        print("getScanDiagnostics", ble.getScanDiagnostics());
        ble.stopScan();
        // Dice go through connectDice, which uses strict framing and allows at most two dice at
        // once.
        BleConnection connection = ble.connect(BOARD, new Printer("board"));
        BleConnection die = ble.connectDice(DIE, new Printer("die"));
        idle();
        // Field 1 holds id 1 and field 2 holds message type 12, the type that the DFU counters in
        // getTransportDiagnostics look for.
        print("board queueRequestMessage", connection.queueRequestMessage(new byte[] {0x08, 1, 0x10, 12}));
        print("die queueRequestMessage", die.queueRequestMessage(new byte[] {1, 2, 3}));
        board.pushNotification(new byte[] {4, 5, 6});
        print("setTransferPriority(true)", connection.setTransferPriority(true));
        idle();
        print("getTransportDiagnostics", connection.getTransportDiagnostics());
        // disconnect reports DISCONNECTED to the board's Printer and closes the link, whereas
        // dispose ends the die link without a callback.
        connection.disconnect();
        print("getConnectionState", connection.getConnectionState());
        die.dispose();
        ble.destroy();
    }
}
