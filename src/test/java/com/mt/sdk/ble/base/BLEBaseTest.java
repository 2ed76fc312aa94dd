/*
 * Drives BLEBase through its Link subclass against both beacons. It connects by MAC, with and
 * without a scan first or an RSSI threshold, switches Bluetooth off and on during a connect, and
 * runs queued GATT actions. Link records connect results, manual disconnects and notification
 * lengths in events. Most assertions compare that list whole, so both the order and the count of
 * callbacks are checked. Time only moves through Ble.idle, so each connect wait and Option timeout
 * is crossed by exactly the amount idled.
 */
package com.mt.sdk.ble.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;

import com.mt.sdk.ble.Ble;
import com.mt.sdk.ble.MTBLEManager;
import com.mt.sdk.ble.model.BLEBaseAction.Option;
import com.mt.sdk.ble.model.ErroCode;
import com.mt.sdk.ble.model.MTBeaconInfModel;
import com.mt.sdk.ble.model.ReadCharactAction;
import com.mt.sdk.ble.model.ReadDescriptorAction;
import com.mt.sdk.ble.model.ReadRssiAction;
import com.mt.sdk.ble.model.WriteCharactAction;
import com.mt.sdk.ble.model.WriteCharactWithAckAction;
import com.mt.sdk.ble.model.WriteDescriptorAction;
import com.mt.sdk.longdatas.protocol.MTBeacon4Protocol;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import stubs.beacon.Beacon123;
import stubs.beacon.Beacon4;
import stubs.beacon.BeaconGatt;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BeaconGatt.class)
public class BLEBaseTest {

    /**
     * Service UUIDs of the v4 and v1-3 beacons; getService and getCharact look services and
     * characteristics up by these UUID strings.
     */
    private static final String V4 = "0000f8f0-0000-1000-8000-00805f9b34fb";
    private static final String V123 = "0000fae0-0000-1000-8000-00805f9b34fb";

    private final List<String> events = new ArrayList<>();
    private MTBLEManager manager;
    private BLEBase base;
    private Beacon4 beacon4;

    /** An app's connection, recording what BLEBase reports. */
    private class Link extends BLEBase {
        Link() { super(Ble.context(), manager); }
        @Override protected void onBaseConnect(ErroCode erro) { super.onBaseConnect(erro); events.add("connect " + erro); }
        @Override protected void onManualDisConnect(ErroCode erro) { events.add("manual " + erro); }
        /**
         * Only the length is recorded, so "changed 4" below stands for one 4-byte notification.
         */
        @Override protected void onCharactChanged(BluetoothGattCharacteristic c, byte[] data) { events.add("changed " + data.length); }
    }

    @Before
    public void setUp() {
        manager = Ble.manager();
        beacon4 = new Beacon4(Ble.context(), Ble.MAC4, -60, null);
        beacon4.enterRange();
        new Beacon123(Ble.context(), Ble.MAC123, -60, null).enterRange();
        base = new Link();
    }

    /**
     * Link writes each result into events through ErroCode.toString, so the expected strings are
     * built the same way.
     */
    private static final String OK = ErroCode.ERROMAP.get("OK").toString();

    @Test
    public void connectsByMacWithOrWithoutScanAndDisconnects() {
        // connect returns OK straight away; the actual result arrives later through onBaseConnect,
        // once looper time has passed.
        assertSame(ErroCode.ERROMAP.get("OK"), base.connect(Ble.MAC4, 2, false));
        Ble.idle(1500);
        assertEquals("[connect " + OK + "]", events.toString());
        assertTrue(base.isConnected());
        assertTrue(base.disConnect());
        Ble.idle(100);
        assertFalse(base.isConnected());
        // The manual disconnect is the second event and reports OK.
        assertEquals("manual " + OK, events.get(1));

        base.connect(Ble.MAC123, 2, true);
        Ble.idle(1500);
        assertEquals("connect " + OK, events.get(2));
        assertTrue(base.getService(V123) != null && base.getCharact(V123, "0000fae5-0000-1000-8000-00805f9b34fb") != null);
        // The v1-3 beacon offers exactly one service.
        assertEquals(1, base.getAllServices().size());
    }

    @Test
    public void connectWithRssiWaitsUntilTheBeaconIsNear() {
        // -85 is weaker than the -70 threshold, so 25 s pass with no connect event; once the
        // beacon is raised to -65, a connect OK arrives within 13 s.
        beacon4.setRssi(-85);
        assertSame(ErroCode.ERROMAP.get("OK"), base.connectWithRssi(Ble.MAC4, 1, -70));
        Ble.idle(25_000);
        assertTrue(events.isEmpty());
        beacon4.setRssi(-65);
        Ble.idle(13_000);
        assertEquals("[connect " + OK + "]", events.toString());
    }

    @Test
    public void connectErrors() {
        // Text that is not a MAC is refused at once with macerro, and no event follows.
        assertSame(ErroCode.ERROMAP.get("macerro"), base.connect("not a mac", 1, false));
        // Targets an address that is not in range; while that attempt runs, both connect and
        // connectWithRssi return busy, and after 10.5 s it fails with cantfinddevice.
        base.connect("C0:FF:EE:00:00:01", 1, true);
        assertSame(ErroCode.ERROMAP.get("busy"), base.connect(Ble.MAC4, 1, false));
        assertSame(ErroCode.ERROMAP.get("busy"), base.connectWithRssi(Ble.MAC4, 1, -70));
        Ble.idle(10_500);
        assertEquals("[connect " + ErroCode.ERROMAP.get("cantfinddevice") + "]", events.toString());

        // Bluetooth switched off, then on again, while connectWithRssi scans
        base.connectWithRssi(Ble.MAC4, 1, -70);
        switchBluetooth(false);
        // Switching off during connectWithRssi reports bleunable as the second event, and a new
        // connect returns bleunable directly; after switching back on, a connect OK follows within
        // 1.5 s with no new call.
        assertEquals("connect " + ErroCode.ERROMAP.get("bleunable"), events.get(1));
        assertSame(ErroCode.ERROMAP.get("bleunable"), base.connect(Ble.MAC4, 1, false));
        switchBluetooth(true);
        Ble.idle(1500);
        assertEquals("connect " + OK, events.get(2));

        // Bluetooth switched off while connecting: that attempt fails, and a new one is taken
        base.disConnect();
        Ble.idle(100);
        base.connect(Ble.MAC4, 1, false);
        switchBluetooth(false);
        // Index 3 holds the manual disconnect, so the failed attempt is index 4; the OK returned
        // next shows that the failed attempt no longer counts as busy.
        assertEquals("connect " + ErroCode.ERROMAP.get("bleunable"), events.get(4));
        switchBluetooth(true);
        assertSame(ErroCode.ERROMAP.get("OK"), base.connect(Ble.MAC4, 1, false));
        Ble.idle(1500);
        assertEquals("connect " + OK, events.get(5));
    }

    /**
     * Sets both the adapter's enabled flag, which isEnable reads, and the ACTION_STATE_CHANGED
     * broadcast; idle(50) lets the main looper deliver that broadcast.
     */
    private void switchBluetooth(boolean on) {
        shadowOf(manager.mBluetoothAdapter).setEnabled(on);
        Ble.context().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        Ble.idle(50);
    }

    @Test
    public void runsQueuedGattActions() {
        // Before any connection, addNewAction refuses with unconnect.
        assertSame(ErroCode.ERROMAP.get("unconnect"), base.addNewAction(new ReadRssiAction(new Option(1000))));
        base.connect(Ble.MAC4, 1, false);
        Ble.idle(1500);
        BluetoothGattCharacteristic txd = base.getCharact(V4, "0000f8f1-0000-1000-8000-00805f9b34fb");
        BluetoothGattCharacteristic rxd = base.getCharact(V4, "0000f8f2-0000-1000-8000-00805f9b34fb");
        BluetoothGattDescriptor cccd = rxd.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        // With rxd listed and notifications switched on through cccd, the beacon's 4-byte
        // notification later reaches onCharactChanged.
        base.addListCharact(rxd);
        cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // stop holds the queue, so the descriptor write queued next does not run during idle(100);
        // start lets it run again.
        base.stop();
        base.addNewAction(new WriteDescriptorAction(cccd, new Option(1000)) {
            @Override public void onSuccess() { events.add("descriptor written"); }
        });
        Ble.idle(100);
        assertEquals("[connect " + OK + "]", events.toString());
        base.start();

        MTBeaconInfModel model = new MTBeaconInfModel();
        model.setBeaconid(2);
        model.setBeaconUUID("11223344-5566-7788-99AA-BBCCDDEEFF00");
        model.setMajor(7);
        // Private-parameter packet for beacon id 2; the expected chunks "20" and "length - 20"
        // show it is cut into exactly two writes, so it is 21 to 40 bytes long.
        byte[] setPrivate = MTBeacon4Protocol.setPrivateBeaconParams(model);
        base.addNewAction(new WriteCharactAction(txd, setPrivate, new Option(1000)) {
            @Override public void onSendDatas(byte[] datas) { events.add("chunk " + datas.length); }
            @Override public void onSuccess() { events.add("written"); }
        });
        base.addNewAction(new ReadRssiAction(new Option(1000)) {
            @Override public void onSuccess(int rssi) { events.add("rssi " + rssi); }
        });
        base.addNewAction(new ReadDescriptorAction(cccd, new Option(1000)) {
            @Override public void onSuccess() { events.add("descriptor read " + getDescriptor().getValue()[0]); }
        });
        Ble.idle(100);
        // The queued steps report in the order shown: the first chunk, the descriptor write, the
        // second chunk and the write's success, rssi -60 as set on beacon4, descriptor value 1
        // (the first byte of ENABLE_NOTIFICATION_VALUE), then the notification; any change in that
        // order fails the comparison.
        assertEquals("[connect " + OK + ", chunk 20, descriptor written, chunk " + (setPrivate.length - 20)
                + ", written, rssi -60, descriptor read 1, changed 4]", events.toString());

        MTBeacon4Protocol protocol = new MTBeacon4Protocol();
        MTBeaconInfModel[] read = new MTBeaconInfModel[1];
        protocol.setCallBack(new ProtocolAdapter() {
            @Override public void onGetPrivateBeaconParams(MTBeaconInfModel m, boolean isok, int errcode) { read[0] = m; }
        });
        // Each notification on rxd is fed into the protocol parser, and the step is marked DONE
        // only once a model has been parsed, so a reply spread over several notifications keeps
        // the step waiting.
        base.addNewAction(new WriteCharactWithAckAction(txd, rxd, MTBeacon4Protocol.getPrivateBeaconParams(2), new Option(1000)) {
            @Override public void onReciveDatas(BluetoothGattCharacteristic c, byte[] datas) {
                protocol.reviceDatas(datas);
                if (read[0] != null) setStatues(ActionStatues.DONE);
            }
        });
        Ble.idle(100);
        // The values written above are read back: major 7 and the same UUID text.
        assertEquals(7, read[0].getMajor());
        assertEquals("11223344-5566-7788-99AA-BBCCDDEEFF00", read[0].getBeaconUUID());
    }

    @Test
    public void readsACharacteristicAndTimesOutWithoutAnswer() {
        base.connect(Ble.MAC123, 1, false);
        Ble.idle(1500);
        BluetoothGattCharacteristic major = base.getCharact(V123, "0000fae2-0000-1000-8000-00805f9b34fb");
        base.addNewAction(new ReadCharactAction(major, new Option(1000)) {
            // The first two bytes read from fae2 are recorded; the expected "1,0" fixes them as 1
            // and 0.
            @Override public void onReadDatas(BluetoothGattCharacteristic c, byte[] datas) { events.add("read " + datas[0] + "," + datas[1]); }
        });
        // fae1 is written, but the beacon answers nothing on fae5
        base.addNewAction(new WriteCharactWithAckAction(base.getCharact(V123, "0000fae1-0000-1000-8000-00805f9b34fb"),
                base.getCharact(V123, "0000fae5-0000-1000-8000-00805f9b34fb"), new byte[16], new Option(500)) {
            // With a 500 ms Option and no answer, only the read is reported by 400 ms, and the
            // timeout failure follows by 600 ms.
            @Override public void onFail(ErroCode erro) { events.add("fail " + erro); }
        });
        Ble.idle(400);
        assertEquals("[connect " + OK + ", read 1,0]", events.toString());
        Ble.idle(200);
        assertEquals("fail " + ErroCode.ERROMAP.get("timeout"), events.get(2));
    }

    /** Ignores every protocol callback. */
    private static class ProtocolAdapter implements MTBeacon4Protocol.MTBeacon4ProtocolCallBack {
        public void unKnowDatas(byte[] datas) {}
        public void onVerifyPwd(boolean isok, int errcode) {}
        public void onSetDeverlop(boolean isok, int errcode) {}
        public void onSetPublicBeaconParams(boolean isok, int errcode) {}
        public void onGetPublicBeaconParams(MTBeaconInfModel model, boolean isok, int errcode) {}
        public void onSetPrivateBeaconParams(boolean isok, int errcode) {}
        public void onGetPrivateBeaconParams(MTBeaconInfModel model, boolean isok, int errcode) {}
        public void onGetVersion(String version, boolean isok, int errcode) {}
    }
}
