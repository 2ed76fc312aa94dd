/*
 * Stand-in for the beacons, a device this machine lacks: what every beacon does over Robolectric's
 * Bluetooth shadows. While in range it advertises its MAC, RSSI and password level to the running
 * LE scans, accepts GATT connections with its service, and answers on its notify characteristics
 * once the client has enabled them. Beacon4 and Beacon123 add each protocol.
 */
package stubs.beacon;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowBluetoothManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public abstract class StandInBeacon {

    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Advertising period, ms. */
    static final int ADVERTISE_MS = 100;
    /** Time a reply takes over the air, ms: it comes after the write's own callback. */
    static final int REPLY_MS = 10;
    /** Largest notification, as on a link with the default MTU. */
    static final int NOTIFY_SIZE = 20;

    final String mac;
    final BluetoothGattService service;
    private final BluetoothManager manager;
    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable advertiser = this::advertise;
    private int rssi;
    private BluetoothGatt gatt;

    StandInBeacon(Context context, String mac, int rssi, String serviceUuid) {
        this.mac = mac;
        this.rssi = rssi;
        this.service = new BluetoothGattService(UUID.fromString(serviceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        this.manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.device = manager.getAdapter().getRemoteDevice(mac);
    }

    /** Password level as advertised: 0 none, 1 password set. */
    abstract int getLevel();

    /** Handles a write from the client; returns the GATT status. */
    abstract int onWrite(BluetoothGattCharacteristic characteristic);

    /** Puts the current value on a characteristic the client reads. */
    void onRead(BluetoothGattCharacteristic characteristic) {}

    /** The link is gone: the session's state ends. */
    void onLinkDown() {}

    BluetoothGattCharacteristic addCharacteristic(String uuid, int properties, boolean notify) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (notify) {
            BluetoothGattDescriptor cccd = new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
            cccd.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            characteristic.addDescriptor(cccd);
        }
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /** Starts advertising and accepting connections. */
    public void enterRange() {
        BeaconGatt.BEACONS.put(mac, this);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
        handler.post(advertiser);
    }

    public int getRssi() {
        return rssi;
    }

    /** Moves the beacon nearer (a higher RSSI) or farther. */
    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    private void advertise() {
        handler.postDelayed(advertiser, ADVERTISE_MS);
        BluetoothAdapter adapter = manager.getAdapter();
        if (!adapter.isEnabled()) {
            return;
        }
        int uuid16 = (int) (service.getUuid().getMostSignificantBits() >>> 32) & 0xffff;
        byte[] record = {2, 0x01, 0x06,
                4, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) getLevel(),
                3, 0x03, (byte) uuid16, (byte) (uuid16 >> 8)};
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
            ScanCallback callback = scan.scanCallback();
            List<ScanFilter> filters = scan.scanFilters();
            if (callback != null && (filters == null || filters.isEmpty() || filters.stream().anyMatch(f -> f.matches(result)))) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    private void onNewGattConnection(BluetoothGatt newGatt) {
        BeaconGatt shadow = Shadow.extract(newGatt);
        shadow.addDiscoverableService(service);
        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
            if (characteristic.getDescriptor(CCCD) != null) {
                shadow.allowCharacteristicNotification(characteristic);
            }
        }
        handler.post(() -> {
            if (shadow.isClosed() || !manager.getAdapter().isEnabled()) {
                return;
            }
            gatt = newGatt;
            shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
            shadow.notifyConnection(mac);
        });
    }

    void linkDown(BluetoothGatt closing) {
        if (closing != gatt) {
            return;
        }
        gatt = null;
        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
            BluetoothGattDescriptor cccd = characteristic.getDescriptor(CCCD);
            if (cccd != null) {
                cccd.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            }
        }
        onLinkDown();
        // the system's list of connected devices can only be cleared whole
        ShadowBluetoothManager.reset();
        for (StandInBeacon beacon : BeaconGatt.BEACONS.values()) {
            if (beacon.gatt != null) {
                shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, beacon.device);
            }
        }
    }

    /** Sends datas on a notify characteristic, in notifications of NOTIFY_SIZE bytes. */
    void notify(BluetoothGattCharacteristic characteristic, byte[] datas) {
        BluetoothGatt link = gatt;
        for (int start = 0; start < datas.length; start += NOTIFY_SIZE) {
            byte[] part = Arrays.copyOfRange(datas, start, Math.min(datas.length, start + NOTIFY_SIZE));
            handler.postDelayed(() -> {
                BluetoothGattDescriptor cccd = characteristic.getDescriptor(CCCD);
                if (link == null || link != gatt || !Arrays.equals(cccd.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    return;
                }
                characteristic.setValue(part);
                ((BeaconGatt) Shadow.extract(link)).getGattCallback().onCharacteristicChanged(link, characteristic);
            }, REPLY_MS);
        }
    }
}
