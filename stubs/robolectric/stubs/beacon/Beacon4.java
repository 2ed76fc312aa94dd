/*
 * Stand-in for a v4 beacon, a device this machine lacks (see StandInBeacon). Service f8f0: frames
 * written to TXD f8f1 (0xAA ... 0x55, 0xA5 escapes, LRC byte) are commands, and each is answered on
 * RXD f8f2: verify password 0x0D, set develop 0x10 (0x41 clears the password, 0x42 sets it, 0x43
 * undevelop), public parameters 0x09/0x0A, version 0x06, private parameters 0x0E/0x0F for ids 0-2.
 * A wrong password or a bad command gets an error reply: the command with its high bit set, 0, an
 * error code from 1 to 10.
 */
package stubs.beacon;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.mt.sdk.longdatas.protocol.TransferprotocolHelp;
import com.mt.sdk.tools.MTTools;

import java.util.Arrays;

public class Beacon4 extends StandInBeacon {

    static final String VERSION = "V4.0.1";
    private static final int CHECK_FAILED = 1, BAD_ID = 2, BAD_LENGTH = 3, OUT_OF_RANGE = 5, BAD_PARAM = 6,
            NEED_PASSWORD = 7, WRONG_PASSWORD = 8;
    private static final int PRIVATE_IDS = 3;

    private final BluetoothGattCharacteristic txd;
    private final BluetoothGattCharacteristic rxd;
    private final TransferprotocolHelp framer = new TransferprotocolHelp();
    private String password;
    private boolean verified;
    private int sendhz = 500;
    private int sendpower = 1;
    /** Per id, the private reply's bytes between the command and the LRC: id, weight, 'L', 0, 2, 0x15, UUID, major, minor, power. */
    private final byte[][] privates = new byte[PRIVATE_IDS][];

    public Beacon4(Context context, String mac, int rssi, String password) {
        super(context, mac, rssi, "0000f8f0-0000-1000-8000-00805f9b34fb");
        this.password = password;
        txd = addCharacteristic("0000f8f1-0000-1000-8000-00805f9b34fb",
                BluetoothGattCharacteristic.PROPERTY_WRITE, false);
        rxd = addCharacteristic("0000f8f2-0000-1000-8000-00805f9b34fb", BluetoothGattCharacteristic.PROPERTY_NOTIFY, true);
        byte[] uuid = MTTools.convertStringToByteArray("FDA50693-A4E2-4FB1-AFCF-C6EB07647825");
        for (int id = 0; id < PRIVATE_IDS; id++) {
            byte[] params = new byte[27];
            params[0] = (byte) id;
            params[1] = 10;
            params[2] = 'L';
            params[4] = 0x02;
            params[5] = 0x15;
            System.arraycopy(uuid, 0, params, 6, 16);
            params[22] = 0x27;
            params[23] = 0x11;
            params[25] = (byte) (id + 1);
            params[26] = (byte) -59;
            privates[id] = params;
        }
        framer.setCallback(this::onFrame);
    }

    @Override
    int getLevel() {
        return password == null ? 0 : 1;
    }

    @Override
    int onWrite(BluetoothGattCharacteristic characteristic) {
        if (characteristic != txd) {
            return BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
        }
        framer.putDatas(characteristic.getValue());
        return BluetoothGatt.GATT_SUCCESS;
    }

    @Override
    void onLinkDown() {
        verified = false;
    }

    private void onFrame(byte[] frame) {
        int cmd = frame[0] & 0xff;
        if (!TransferprotocolHelp.checkErro(frame)) {
            error(cmd, CHECK_FAILED);
            return;
        }
        if (password != null && !verified && cmd != 0x0D) {
            error(cmd, NEED_PASSWORD);
            return;
        }
        int len = frame.length;
        switch (cmd) {
            case 0x0D:
                if (password != null && !password.equals(new String(frame, 1, len - 2))) {
                    error(cmd, WRONG_PASSWORD);
                    return;
                }
                verified = true;
                reply(cmd);
                return;
            case 0x10:
                if (len < 3) {
                    error(cmd, BAD_LENGTH);
                } else if (frame[1] == 0x42 && len > 3) {
                    password = new String(frame, 2, len - 3);
                    reply(cmd);
                } else if ((frame[1] == 0x41 || frame[1] == 0x43) && len == 3) {
                    password = null;
                    reply(cmd);
                } else {
                    error(cmd, BAD_PARAM);
                }
                return;
            case 0x09:
                reply(cmd, (byte) (sendhz / 100), (byte) sendpower);
                return;
            case 0x0A:
                if (len != 4) {
                    error(cmd, BAD_LENGTH);
                } else if ((frame[2] & 0xff) > 3 || frame[1] == 0) {
                    error(cmd, OUT_OF_RANGE);
                } else {
                    sendhz = (frame[1] & 0xff) * 100;
                    sendpower = frame[2];
                    reply(cmd);
                }
                return;
            case 0x06:
                reply(cmd, VERSION.getBytes());
                return;
            case 0x0E:
            case 0x0F:
                if (len != (cmd == 0x0E ? 3 : 29)) {
                    error(cmd, BAD_LENGTH);
                } else if ((frame[1] & 0xff) >= PRIVATE_IDS) {
                    error(cmd, OUT_OF_RANGE);
                } else if (cmd == 0x0E) {
                    reply(cmd, privates[frame[1]]);
                } else {
                    privates[frame[1]] = Arrays.copyOfRange(frame, 1, 28);
                    reply(cmd);
                }
                return;
            default:
                error(cmd, BAD_ID);
        }
    }

    private void error(int cmd, int code) {
        reply(cmd | 0x80, (byte) 0, (byte) code);
    }

    private void reply(int cmd, byte... datas) {
        byte[] payload = new byte[datas.length + 2];
        payload[0] = (byte) cmd;
        System.arraycopy(datas, 0, payload, 1, datas.length);
        payload[payload.length - 1] = TransferprotocolHelp.getLRCCheckByte(payload, payload.length - 1);
        notify(rxd, TransferprotocolHelp.packgeDatas(payload));
    }
}
