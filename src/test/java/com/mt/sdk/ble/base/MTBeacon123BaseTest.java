/*
 * Exercises MTBeacon123Base against the Beacon123 device that setUp registers under Ble.MAC123
 * with no password. Each operation goes through run, which requires the method to report that it
 * started, lets Ble.idle(3000) pass, and then takes the single entry that one of the two shared
 * callbacks appended to results: a model, "done", or an ErroCode. One test reads the defaults,
 * writes the parameters and reads them back. The other sets a new password and checks that the
 * device then demands it, for reads and for raw AT commands.
 */
package com.mt.sdk.ble.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mt.sdk.ble.Ble;
import com.mt.sdk.ble.MTBLEDevice;
import com.mt.sdk.ble.MTBLEManager;
import com.mt.sdk.ble.model.ErroCode;
import com.mt.sdk.ble.model.MTBeaconInfModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import stubs.beacon.Beacon123;
import stubs.beacon.BeaconGatt;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BeaconGatt.class)
public class MTBeacon123BaseTest {

    /**
     * Both callbacks append here in arrival order; run removes the entry it returns, so the list
     * is empty again between steps.
     */
    private final List<Object> results = new ArrayList<>();
    private final MTBeacon123Base.ReadInfsCallBack readCallBack = new MTBeacon123Base.ReadInfsCallBack() {
        // Only the first model of the array is recorded, and the tests look at no other.
        public void onSuccess(MTBeaconInfModel[] infs) { results.add(infs[0]); }
        public void onFail(ErroCode code) { results.add(code); }
    };
    private final MTBeacon123Base.BaseCallBack baseCallBack = new MTBeacon123Base.BaseCallBack() {
        public void onSuccess() { results.add("done"); }
        public void onFail(ErroCode code) { results.add(code); }
    };
    private MTBLEManager manager;
    private MTBeacon123Base beacon;

    @Before
    public void setUp() {
        manager = Ble.manager();
        // A new Beacon123 per test starts from its default values with no password, so writes made
        // by one test do not reach the next.
        new Beacon123(Ble.context(), Ble.MAC123, -60, null).enterRange();
        beacon = new MTBeacon123Base(Ble.context(), manager);
    }

    private Object run(boolean started) {
        assertTrue(started);
        Ble.idle(3000);
        // Exactly one callback per operation is expected; a second report, such as a failure after
        // a success, would show up here as size 2.
        assertEquals(1, results.size());
        return results.remove(0);
    }

    private MTBeaconInfModel readAll(MTBLEDevice device, String pwd) {
        return (MTBeaconInfModel) run(beacon.readAllInf(device, pwd, readCallBack));
    }

    @Test
    public void readsSetsAndReadsBack() {
        MTBeaconInfModel inf = readAll(Ble.find(manager, Ble.MAC123), null);
        // Beacon123 stores measured power -59 and power 'B', which the expected text shows as 59
        // and 1. The version is the whole AT+VERS reply after its prefix, CRLF included.
        assertEquals("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0 1 2 59 1 5 OK+Get:V3.1\r\n", inf.getBeaconUUID() + " " + inf.getMajor()
                + " " + inf.getMinor() + " " + inf.getMeasuedPower() + " " + inf.getSendpower() + " " + inf.getSendhz() + " " + inf.getVersion());

        inf.setBeaconUUID("00112233-4455-6677-8899-AABBCCDDEEFF");
        // 0x1234 is 4660, which is the form the read-back line below expects.
        inf.setMajor(0x1234);
        inf.setMinor(600);
        inf.setMeasuedPower(65);
        inf.setSendpower(2);
        inf.setSendhz(9);
        assertEquals("done", run(beacon.setAllParamters(Ble.find(manager, Ble.MAC123), null, inf, baseCallBack)));
        MTBeaconInfModel back = readAll(Ble.find(manager, Ble.MAC123), null);
        // Every written field must come back unchanged through a fresh read, including the UUID
        // text.
        assertEquals(inf.getBeaconUUID() + " 4660 600 65 2 9", back.getBeaconUUID() + " " + back.getMajor() + " " + back.getMinor()
                + " " + back.getMeasuedPower() + " " + back.getSendpower() + " " + back.getSendhz());

        inf.setMajor(1);
        inf.setMinor(3);
        // After setCommParamters the minor must read back as 3, so the call is expected to write
        // at least the minor.
        assertEquals("done", run(beacon.setCommParamters(Ble.find(manager, Ble.MAC123), null, inf, baseCallBack)));
        assertEquals(3, readAll(Ble.find(manager, Ble.MAC123), null).getMinor());
    }

    @Test
    public void aNewPasswordIsThenNeeded() {
        MTBeaconInfModel inf = readAll(Ble.find(manager, Ble.MAC123), null);
        inf.setNewpwd("246810");
        assertEquals("done", run(beacon.setAllParamters(Ble.find(manager, Ble.MAC123), null, inf, baseCallBack)));
        MTBLEDevice locked = Ble.find(manager, Ble.MAC123);
        // Level 1 is what Beacon123 reports once it holds a password. The device is looked up
        // again so that it carries the new level.
        assertEquals(1, locked.getSetlev());
        // A wrong password must end in the pwderro code rather than in a model.
        assertEquals(ErroCode.ERROMAP.get("pwderro"), run(beacon.readAllInf(locked, "000000", readCallBack)));
        // With the right password the read works and still returns the major that setAllParamters
        // wrote.
        assertEquals(inf.getMajor(), readAll(locked, "246810").getMajor());

        List<String> replies = new ArrayList<>();
        assertTrue(beacon.sendATCMD(locked, "246810", "AT+ADVI?", new MTBeacon123Base.SendCmdCallBack() {
            public void onSuccess(String recivecmd) { replies.add(recivecmd); }
            public void onFail(ErroCode code) { replies.add(code.toString()); }
        }));
        Ble.idle(3000);
        // The AT reply is passed through whole, CRLF included. It is 5 because inf carried the
        // interval it had read, unchanged.
        assertEquals("[OK+Get:5\r\n]", replies.toString());
    }
}
