/*
 * Checks MTBLEManager against two beacons placed in range before each test: a v4 beacon at -60
 * without a password and a v1-3 beacon at -75 with password "123456". Each scan callback writes
 * one line of text into events. Assertions therefore compare address, rssi and level strings, and
 * the order of the over and fail lines.
 */
package com.mt.sdk.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.mt.sdk.ble.MTBLEManager.ScanMode;
import com.mt.sdk.ble.model.ErroCode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import stubs.beacon.Beacon123;
import stubs.beacon.Beacon4;
import stubs.beacon.BeaconGatt;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BeaconGatt.class)
public class MTBLEManagerTest {

    private final List<String> events = new ArrayList<>();
    private final MTBLEManager.MTScanCallback callback = new MTBLEManager.MTScanCallback() {
        public void onScan(MTBLEDevice device) {
            events.add(device.getDevice().getAddress() + " " + device.getCurrentRssi() + " lev" + device.getSetlev());
        }
        public void onScanOver(ErroCode erro) { events.add("over " + erro.getCode()); }
        public void onScanFail(int what, String erro) { events.add("fail " + what); }
    };
    private MTBLEManager manager;

    @Before
    public void beaconsInRange() {
        manager = Ble.manager();
        new Beacon4(Ble.context(), Ble.MAC4, -60, null).enterRange();
        new Beacon123(Ble.context(), Ble.MAC123, -75, "123456").enterRange();
    }

    @Test
    public void scanSeesEachBeaconUntilTheScanTimeEnds() {
        assertTrue(manager.isEnable());
        assertEquals(0, manager.startScan(ScanMode.FAST, null, callback, 2, 1, 0).getCode());
        Ble.idle(150);
        // The password given to Beacon123 shows as level 1, and the v4 beacon without one shows as
        // level 0.
        assertTrue(events.contains(Ble.MAC4 + " -60 lev0"));
        assertTrue(events.contains(Ble.MAC123 + " -75 lev1"));
        Ble.idle(2000);
        // One window of 2 s: by 2150 ms of looper time the end runnable has fired, so "over 0" is
        // the last event.
        assertEquals("over 0", events.get(events.size() - 1));
        events.clear();
        Ble.idle(1000);
        // After onScanOver no more results arrive, because scanning has been cleared.
        assertTrue(events.isEmpty());
    }

    @Test
    public void pauseAndStopHoldBackResults() {
        manager.startScan(ScanMode.LOWPOWER, null, callback, 10, 1, 0);
        // A pause right after starting stops the system scan, so nothing arrives in 500 ms;
        // resuming opens a new 10 s window and results come in.
        manager.pauseScan(true);
        Ble.idle(500);
        assertTrue(events.isEmpty());
        manager.pauseScan(false);
        Ble.idle(500);
        assertFalse(events.isEmpty());
        manager.stopScan();
        events.clear();
        // 20 s is well past the 10 s window; stopScan removed the end runnable, so not even an
        // "over" line appears.
        Ble.idle(20_000);
        assertTrue(events.isEmpty());
    }

    @Test
    public void reportsScannerFailureAndBluetoothOff() {
        manager.startScan(ScanMode.FAST, null, callback, 10, 1, 0);
        // Calls onScanFailed directly on the callback the shadow scanner holds; the manager stops
        // and reports only "fail 2", with no "over" after it.
        shadowOf(manager.mBluetoothAdapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next().onScanFailed(2);
        assertEquals("[fail 2]", events.toString());
        shadowOf(manager.mBluetoothAdapter).setEnabled(false);
        assertSame(ErroCode.ERROMAP.get("bleunable"), manager.startScan(ScanMode.FAST, null, callback, 10, 1, 0));
    }
}
