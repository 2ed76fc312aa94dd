/*
 * Stand-in for a v1-3 beacon, a device this machine lacks (see StandInBeacon). Service fae0 holds
 * its values: UUID fae1 (16 bytes), major fae2 and minor fae3 (2 bytes, little-endian), measured
 * power fae4 (a signed byte); fae5 takes AT commands and notifies the replies: "OK+USER\r\n" for
 * the right AT+PWD[...], "OK+Get:<value>\r\n" for a query (AT+POWE?, AT+ADVI?, AT+VERS),
 * "OK+Set:<value>\r\n" for AT+POWE[x], AT+IBPWD[...] / AT+IBPWD and AT+ADVI[n], "ERROR\r\n" else.
 * With a password set, only AT+PWD is taken until it has been given on the link.
 */
package stubs.beacon;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.mt.sdk.tools.MTTools;

public class Beacon123 extends StandInBeacon {

    static final String VERSION = "V3.1";
    private static final String OK_USER = "OK+USER\r\n", ERROR = "ERROR\r\n";
    private static final int READ_WRITE = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;

    private final BluetoothGattCharacteristic uuidCharact;
    private final BluetoothGattCharacteristic majorCharact;
    private final BluetoothGattCharacteristic minorCharact;
    private final BluetoothGattCharacteristic measuredCharact;
    private final BluetoothGattCharacteristic atCharact;
    private byte[] uuid = MTTools.convertStringToByteArray("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0");
    private int major = 1;
    private int minor = 2;
    private byte measured = -59;
    private char power = 'B';
    private int interval = 5;
    private String password;
    private boolean verified;

    public Beacon123(Context context, String mac, int rssi, String password) {
        super(context, mac, rssi, "0000fae0-0000-1000-8000-00805f9b34fb");
        this.password = password;
        uuidCharact = addCharacteristic("0000fae1-0000-1000-8000-00805f9b34fb", READ_WRITE, false);
        majorCharact = addCharacteristic("0000fae2-0000-1000-8000-00805f9b34fb", READ_WRITE, false);
        minorCharact = addCharacteristic("0000fae3-0000-1000-8000-00805f9b34fb", READ_WRITE, false);
        measuredCharact = addCharacteristic("0000fae4-0000-1000-8000-00805f9b34fb", READ_WRITE, false);
        atCharact = addCharacteristic("0000fae5-0000-1000-8000-00805f9b34fb",
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, true);
    }

    @Override
    int getLevel() {
        return password == null ? 0 : 1;
    }

    @Override
    void onLinkDown() {
        verified = false;
    }

    @Override
    void onRead(BluetoothGattCharacteristic characteristic) {
        if (characteristic == uuidCharact) {
            characteristic.setValue(uuid.clone());
        } else if (characteristic == majorCharact) {
            characteristic.setValue(new byte[] {(byte) major, (byte) (major >> 8)});
        } else if (characteristic == minorCharact) {
            characteristic.setValue(new byte[] {(byte) minor, (byte) (minor >> 8)});
        } else if (characteristic == measuredCharact) {
            characteristic.setValue(new byte[] {measured});
        }
    }

    @Override
    int onWrite(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        if (characteristic == atCharact) {
            notify(atCharact, atCommand(new String(value)).getBytes());
            return BluetoothGatt.GATT_SUCCESS;
        }
        if (password != null && !verified) {
            return BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
        }
        int expected = characteristic == uuidCharact ? 16 : characteristic == measuredCharact ? 1 : 2;
        if (value.length != expected) {
            return BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH;
        }
        if (characteristic == uuidCharact) {
            uuid = value.clone();
        } else if (characteristic == majorCharact) {
            major = MTTools.convertUint16(value[1], value[0]);
        } else if (characteristic == minorCharact) {
            minor = MTTools.convertUint16(value[1], value[0]);
        } else {
            measured = value[0];
        }
        return BluetoothGatt.GATT_SUCCESS;
    }

    private String atCommand(String command) {
        if (!command.startsWith("AT+")) {
            return ERROR;
        }
        String name = command.substring(3);
        String arg = null;
        int open = name.indexOf('[');
        if (open >= 0 && name.endsWith("]")) {
            arg = name.substring(open + 1, name.length() - 1);
            name = name.substring(0, open);
        }
        if (name.equals("PWD")) {
            verified = arg != null && (password == null || password.equals(arg));
            return verified ? OK_USER : ERROR;
        }
        if (password != null && !verified) {
            return ERROR;
        }
        switch (name) {
            case "POWE?":
                return "OK+Get:" + power + "\r\n";
            case "ADVI?":
                return "OK+Get:" + interval + "\r\n";
            case "VERS":
                return "OK+Get:" + VERSION + "\r\n";
            case "POWE":
                if (arg == null || !arg.matches("[A-C]")) {
                    return ERROR;
                }
                power = arg.charAt(0);
                return "OK+Set:" + arg + "\r\n";
            case "IBPWD":
                password = arg == null || arg.isEmpty() ? null : arg;
                return "OK+Set:" + (arg == null ? "" : arg) + "\r\n";
            case "ADVI":
                if (arg == null || !arg.matches("\\d{1,5}")) {
                    return ERROR;
                }
                interval = Integer.parseInt(arg);
                return "OK+Set:" + arg + "\r\n";
            default:
                return ERROR;
        }
    }
}
