/*
 * Stand-in for the beacons, a device this machine lacks (part of the beacon stand-ins with
 * StandInBeacon, Beacon4 and Beacon123): a Robolectric shadow of BluetoothGatt that hands each GATT
 * request on a beacon's link to that beacon. Tests and the example use it with
 * @Config(shadows = BeaconGatt.class).
 */
package stubs.beacon;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.HashMap;
import java.util.Map;

@Implements(BluetoothGatt.class)
public class BeaconGatt extends ShadowBluetoothGatt {

    /** The beacons in range, by MAC. */
    static final Map<String, StandInBeacon> BEACONS = new HashMap<>();

    @RealObject private BluetoothGatt realGatt;

    @Resetter
    public static void reset() {
        BEACONS.clear();
    }

    private StandInBeacon beacon() {
        return BEACONS.get(realGatt.getDevice().getAddress());
    }

    @Override
    public boolean writeIncomingCharacteristic(BluetoothGattCharacteristic characteristic) {
        StandInBeacon beacon = beacon();
        int status = beacon == null ? BluetoothGatt.GATT_FAILURE : beacon.onWrite(characteristic);
        if (status != BluetoothGatt.GATT_SUCCESS) {
            getGattCallback().onCharacteristicWrite(realGatt, characteristic, status);
            return true;
        }
        return super.writeIncomingCharacteristic(characteristic);
    }

    @Override
    public boolean readIncomingCharacteristic(BluetoothGattCharacteristic characteristic) {
        StandInBeacon beacon = beacon();
        if (beacon != null) {
            beacon.onRead(characteristic);
        }
        return super.readIncomingCharacteristic(characteristic);
    }

    @Implementation
    @Override
    protected boolean readRemoteRssi() {
        StandInBeacon beacon = beacon();
        if (beacon != null) {
            setRssi(beacon.getRssi());
        }
        return super.readRemoteRssi();
    }

    @Implementation
    @Override
    protected void disconnect() {
        StandInBeacon beacon = beacon();
        if (beacon != null) {
            beacon.linkDown(realGatt);
        }
        super.disconnect();
    }

    @Implementation
    @Override
    protected void close() {
        StandInBeacon beacon = beacon();
        if (beacon != null) {
            beacon.linkDown(realGatt);
        }
        super.close();
    }
}
