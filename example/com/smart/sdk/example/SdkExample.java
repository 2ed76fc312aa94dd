/*
 * The library's one example. It plays the host app under Robolectric: switches Bluetooth on, puts
 * the stand-in beacons of stubs/ in range, scans, reads and sets a v4 beacon, reads a v1-3 beacon,
 * takes one location with the AMap client, and asks the intercom helper. Lines it prints start
 * with "[example]". Run it with: mvn -Pexample test
 */
package com.smart.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.amap.api.location.AMapLocationClient;
import com.mt.sdk.ble.MTBLEDevice;
import com.mt.sdk.ble.MTBLEManager;
import com.mt.sdk.ble.base.MTBeacon123Base;
import com.mt.sdk.ble.base.MTBeacon4Base;
import com.mt.sdk.ble.model.ErroCode;
import com.mt.sdk.ble.model.MTBeaconInfModel;
import com.smart.cloud.manage.community.intercom.rtc.util.TRTCIntercomHelper;
import com.smart.sdk.location.Location;
import com.smart.sdk.location.LocationClient;
import com.smart.sdk.rtc.RTCSdk;
import com.smart.sdk.rtc.icloud.entity.DevicePropertyDTO;
import com.smart.sdk.rtc.iotrtc.entity.CallMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import stubs.beacon.Beacon123;
import stubs.beacon.Beacon4;
import stubs.beacon.BeaconGatt;

/**
 * BeaconGatt is installed as a Robolectric shadow for this run, as in the BLE tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BeaconGatt.class)
public class SdkExample {

    /**
     * Same two addresses the BLE tests use; the lookups in seen below are keyed on them.
     */
    private static final String MAC4 = "C4:00:00:00:00:04";
    private static final String MAC123 = "C3:00:00:00:01:23";

    private static void print(Object line) {
        System.out.println("[example] " + line);
    }

    /**
     * Advances the main looper's clock by ms and runs each task that falls due meanwhile; this is
     * how the SDK's scan windows and waits pass here without real waiting.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MTBLEManager manager = new MTBLEManager(app);
        // Bluetooth has to be on before startScan, which otherwise returns bleunable.
        shadowOf(manager.mBluetoothAdapter).setEnabled(true);
        new Beacon4(app, MAC4, -58, null).enterRange();
        new Beacon123(app, MAC123, -66, null).enterRange();

        // Keyed by address in first-seen order; a later advertisement from the same beacon
        // replaces the earlier one.
        Map<String, MTBLEDevice> seen = new LinkedHashMap<>();
        // FAST mode, no filters, and one 2 s window (scantime 2, scantimes 1, sleeptime 0);
        // idle(2500) carries the clock past 2000 ms, so onScanOver prints.
        manager.startScan(MTBLEManager.ScanMode.FAST, null, new MTBLEManager.MTScanCallback() {
            public void onScan(MTBLEDevice device) { seen.put(device.getDevice().getAddress(), device); }
            public void onScanOver(ErroCode erro) { print("scan over: " + erro); }
            public void onScanFail(int what, String erro) { print("scan failed: " + erro); }
        }, 2, 1, 0);
        idle(2500);
        for (MTBLEDevice device : seen.values()) {
            print("seen " + device.getDevice().getAddress() + " rssi " + device.getCurrentRssi() + " password level " + device.getSetlev());
        }

        MTBeacon4Base beacon4 = new MTBeacon4Base(app, manager);
        // One-element array so the anonymous callback can pass the public model back out to this
        // method.
        MTBeaconInfModel[] v4public = new MTBeaconInfModel[1];
        MTBeacon4Base.ReadInfsCallBack read4 = new MTBeacon4Base.ReadInfsCallBack() {
            public void onSuccess(MTBeaconInfModel publicInf, MTBeaconInfModel[] privateInfs) {
                v4public[0] = publicInf;
                print("v4 public: " + publicInf);
                print("v4 private: " + Arrays.toString(privateInfs));
            }
            public void onFail(ErroCode erro) { print("v4 read failed: " + erro); }
        };
        beacon4.readAllInf(seen.get(MAC4), null, read4);
        idle(3000);
        // Relies on the read above having succeeded within the 3 s idled; the rest of the model
        // stays as read, and only interval and power are changed.
        v4public[0].setSendhz(1000);
        v4public[0].setSendpower(2);
        beacon4.setPublicParamters(seen.get(MAC4), null, v4public[0], new MTBeacon4Base.BaseCallBack() {
            public void onSuccess() { print("v4 public parameters set: interval 1000, power 2"); }
            public void onFail(ErroCode erro) { print("v4 set failed: " + erro); }
        });
        idle(3000);
        // Reads again with the same callback, so the printed public values show the change.
        beacon4.readAllInf(seen.get(MAC4), null, read4);
        idle(3000);

        // Only the first model of the v1-3 result is printed.
        new MTBeacon123Base(app, manager).readAllInf(seen.get(MAC123), null, new MTBeacon123Base.ReadInfsCallBack() {
            public void onSuccess(MTBeaconInfModel[] infs) { print("v1-3: " + infs[0]); }
            public void onFail(ErroCode code) { print("v1-3 read failed: " + code); }
        });
        idle(3000);

        // what an app does for the AMap client: its privacy notice shown and agreed, location permitted
        AMapLocationClient.updatePrivacyShow(app, true, true);
        AMapLocationClient.updatePrivacyAgree(app, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The callable runs on a thread of its own, so this thread stays free to keep advancing
        // the main looper meanwhile.
        FutureTask<Location> task = new FutureTask<>(LocationClient.newInstance(app).setTimeout(3000).locationCallable());
        new Thread(task).start();
        // At most 300 rounds of 200 ms looper time plus 20 ms real sleep: up to 60 s of looper
        // time and about 6 s of real time, stopping early once the task is done.
        for (int i = 0; i < 300 && !task.isDone(); i++) {
            idle(200);
            Thread.sleep(20);
        }
        // Waits at most one more second and throws TimeoutException if the task is still not done.
        Location location = task.get(1, TimeUnit.SECONDS);
        if (location.isSuccess()) {
            print("location: " + location.getLatitude() + "," + location.getLongitude() + " adCode " + location.getAdCode()
                    + " cityAdCode " + location.getCityAdCode() + " " + location.getCity() + " " + location.getAddress());
        } else {
            print("location failed: " + location.getErrorCode() + " " + location.getErrorMsg());
        }
        print("location SDK " + LocationClient.getSdkVersion() + ", distance to Shanghai "
                + location.distanceTo(31.2304, 121.4737) + " m");

        // The three prints show the helper's view before a session is set, while one is set
        // through RTCSdk.iotRTC(), and after it is cleared to null.
        print("talking " + TRTCIntercomHelper.isTalking() + ", session " + TRTCIntercomHelper.getCurSession());
        RTCSdk.iotRTC().setCurSession(new CallMessage("room-8", "door-1", "user-42"));
        print("talking " + TRTCIntercomHelper.isTalking() + ", session " + TRTCIntercomHelper.getCurSession());
        RTCSdk.iotRTC().setCurSession(null);
        print("talking " + TRTCIntercomHelper.isTalking() + ", session " + TRTCIntercomHelper.getCurSession());
        // The JSON holds two user ids under properties.call_userlist, and the parsed DTO is passed
        // to getCallUserList.
        DevicePropertyDTO property = DevicePropertyDTO.fromJson("{\"properties\":{\"call_userlist\":[\"user-42\",\"user-7\"]}}");
        print("call user list " + TRTCIntercomHelper.getCallUserList(property));
    }
}
