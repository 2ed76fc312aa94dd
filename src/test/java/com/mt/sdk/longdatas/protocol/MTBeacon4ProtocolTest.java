/*
 * Checks MTBeacon4Protocol's framing in both directions without a device. Each encoded command is
 * a frame that starts with 0xAA and ends with 0x55. An LRC byte makes the sum of the command bytes
 * zero mod 256, and any 0xAA or 0x55 inside the frame is preceded by 0xA5. reviceDatas takes raw
 * chunks, which may split a frame or carry stray bytes before it, and reports each whole frame to
 * the Recorder, which logs every callback as text and keeps the last model. Reply frames are built
 * with TransferprotocolHelp.packgeDatas.
 */
package com.mt.sdk.longdatas.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mt.sdk.ble.model.MTBeaconInfModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MTBeacon4ProtocolTest {

    /** Records each callback as text. */
    private static class Recorder implements MTBeacon4Protocol.MTBeacon4ProtocolCallBack {
        final List<String> calls = new ArrayList<>();
        /**
         * This holds the model from the latest get callback; each get overwrites it.
         */
        MTBeaconInfModel model;

        public void unKnowDatas(byte[] datas) { calls.add("unknown"); }
        public void onVerifyPwd(boolean isok, int errcode) { calls.add("verify " + isok); }
        public void onSetDeverlop(boolean isok, int errcode) { calls.add("develop " + isok); }
        public void onSetPublicBeaconParams(boolean isok, int errcode) { calls.add("setPublic " + isok); }
        public void onGetPublicBeaconParams(MTBeaconInfModel m, boolean isok, int errcode) { model = m; calls.add("getPublic " + isok); }
        public void onSetPrivateBeaconParams(boolean isok, int errcode) { calls.add("setPrivate " + isok); }
        public void onGetPrivateBeaconParams(MTBeaconInfModel m, boolean isok, int errcode) { model = m; calls.add("getPrivate " + isok); }
        public void onGetVersion(String version, boolean isok, int errcode) { calls.add("version " + version + " " + isok); }
    }

    private final Recorder recorder = new Recorder();
    private final MTBeacon4Protocol protocol = new MTBeacon4Protocol();

    {
        // JUnit makes a new instance for every test method, so each test gets its own protocol and
        // recorder.
        protocol.setCallBack(recorder);
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        // Each int is cut to its low byte, so unsigned values such as 0xF7 can be written as they
        // are.
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    @Test
    public void encodesCommandsWithLrcAndEscapes() {
        // The LRC works out as 0x09 + 0xF7 = 0x100, which is 0 mod 256.
        assertArrayEquals(bytes(0xAA, 0x09, 0xF7, 0x55), MTBeacon4Protocol.getPublicBeaconParams());
        MTBeaconInfModel model = new MTBeaconInfModel();
        // sendhz is sent in units of 100, so 8500 becomes the byte 0x55. The check is 0x0A + 0x55
        // + 0xAA + 0xF7 = 0x200.
        model.setSendhz(0x55 * 100);
        model.setSendpower(0xAA);
        // 0x0A 0x55 0xAA, LRC 0xF7: both marker bytes are escaped with 0xA5
        assertArrayEquals(bytes(0xAA, 0x0A, 0xA5, 0x55, 0xA5, 0xAA, 0xF7, 0x55), MTBeacon4Protocol.setPublicBeaconParams(model));
        // For setDeverlop the check is 0x10 + 0x42 + '1' + '2' = 0xB5, and 0xB5 + 0x4B = 0x100.
        assertArrayEquals(bytes(0xAA, 0x10, 0x42, '1', '2', 0x4B, 0x55), MTBeacon4Protocol.setDeverlop(0x42, "12"));
        // A null password produces no frame at all.
        assertNull(MTBeacon4Protocol.verifyPwd(null));
    }

    @Test
    public void decodesAReplySplitAcrossCalls() {
        // The frame is six bytes, because none of 0x09 0x05 0x02 0xF0 needs an escape.
        byte[] reply = TransferprotocolHelp.packgeDatas(bytes(0x09, 0x05, 0x02, 0xF0));
        // The leading 0x00 comes before the start marker, and half a frame must produce no
        // callback yet.
        protocol.reviceDatas(bytes(0x00, reply[0], reply[1]));
        assertTrue(recorder.calls.isEmpty());
        protocol.reviceDatas(new byte[] {reply[2], reply[3], reply[4], reply[5]});
        assertEquals("[getPublic true]", recorder.calls.toString());
        // The sendhz byte 0x05 decodes as 500, the reverse of the encoding.
        assertEquals(500, recorder.model.getSendhz());
        assertEquals(2, recorder.model.getSendpower());
    }

    @Test
    public void decodesEscapedPrivateParamsAndVersion() {
        // The layout is command 0x0E, id, weight, four unused bytes, a 16-byte UUID at 7 to 22,
        // major and minor high byte first, measured power, then the LRC.
        byte[] payload = new byte[29];
        payload[0] = 0x0E;
        payload[1] = 1;
        payload[2] = 0x55;
        // The UUID bytes are 0xA7 to 0xB6 and include 0xAA, so packgeDatas escapes it along with
        // the 0x55 weight and the 0xAA in the minor.
        for (int i = 7; i < 23; i++) payload[i] = (byte) (0xA0 + i);
        payload[23] = 0x12; payload[24] = 0x34; payload[25] = (byte) 0xAA; payload[26] = 0x01;
        payload[27] = (byte) -59;
        payload[28] = TransferprotocolHelp.getLRCCheckByte(payload, 28);
        protocol.reviceDatas(TransferprotocolHelp.packgeDatas(payload));
        assertEquals(1, recorder.model.getBeaconid());
        assertEquals(0x55, recorder.model.getWeight());
        assertEquals("A7A8A9AA-ABAC-ADAE-AFB0-B1B2B3B4B5B6", recorder.model.getBeaconUUID());
        assertEquals(0x1234, recorder.model.getMajor());
        assertEquals(0xAA01, recorder.model.getMinor());
        // The signed byte -59 is reported as 59.
        assertEquals(59, recorder.model.getMeasuedPower());

        protocol.reviceDatas(TransferprotocolHelp.packgeDatas(bytes(0x06, 'V', '4', 0x00 - 0x06 - 'V' - '4')));
        // This is index 1 because the private-params callback came first.
        assertEquals("version V4 true", recorder.calls.get(1));
    }

    @Test
    public void dropsBadLrcAndReportsErrorReplies() {
        // 0x0D + 0x01 is not 0 mod 256, so the frame is dropped without any callback, not even
        // unKnowDatas.
        protocol.reviceDatas(TransferprotocolHelp.packgeDatas(bytes(0x0D, 0x01)));
        assertTrue(recorder.calls.isEmpty());
        // high bit set: an error reply for the command, error code 8 (wrong password)
        protocol.reviceDatas(TransferprotocolHelp.packgeDatas(bytes(0x8D, 0x00, 0x08, 0x6B)));
        // error code out of 1..10: ignored
        protocol.reviceDatas(TransferprotocolHelp.packgeDatas(bytes(0x8A, 0x00, 0x0B, 0x6B)));
        // 0x0A + 0xF6 = 0x100, so this plain success reply is accepted.
        protocol.reviceDatas(TransferprotocolHelp.packgeDatas(bytes(0x0A, 0xF6)));
        // error 5 for command 0x10, whose id has no bits in the low nibble
        protocol.reviceDatas(TransferprotocolHelp.packgeDatas(bytes(0x90, 0x00, 0x05, 0x6B)));
        assertEquals("[verify false, setPublic true, develop false]", recorder.calls.toString());
    }
}
