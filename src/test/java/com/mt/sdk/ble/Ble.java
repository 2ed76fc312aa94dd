package com.mt.sdk.ble;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.mt.sdk.ble.model.ErroCode;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** What the BLE tests share: the app's context, Bluetooth switched on, the clock, a scan for one beacon. */
public final class Ble {

    public static final String MAC4 = "C4:00:00:00:00:04";
    public static final String MAC123 = "C3:00:00:00:01:23";

    private Ble() {}

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static MTBLEManager manager() {
        MTBLEManager manager = new MTBLEManager(context());
        shadowOf(manager.mBluetoothAdapter).setEnabled(true);
        return manager;
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Scans for a second and returns the last advertisement seen from mac, or null. */
    public static MTBLEDevice find(MTBLEManager manager, String mac) {
        MTBLEDevice[] seen = new MTBLEDevice[1];
        manager.startScan(MTBLEManager.ScanMode.FAST, null, new MTBLEManager.MTScanCallback() {
            public void onScan(MTBLEDevice device) {
                if (device.getDevice().getAddress().equals(mac)) seen[0] = device;
            }
            public void onScanOver(ErroCode erro) {}
            public void onScanFail(int what, String erro) {}
        }, 1, 1, 0);
        idle(1500);
        return seen[0];
    }
}
