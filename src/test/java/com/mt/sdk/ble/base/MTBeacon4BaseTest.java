/*
 * Exercises MTBeacon4Base against the Beacon4 device registered under Ble.MAC4. A successful read
 * reports a public model plus an array of private models, and the read callback appends both, so
 * it leaves two entries in results, while a failure or a set leaves one. run returns only the
 * first entry, and the tests clear what is left. One test changes public and private values and
 * reads them back. The other sets a password, checks that a wrong one is refused for reads and for
 * setUndevelop, and that the right one brings the level back to 0.
 */
package com.mt.sdk.ble.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mt.sdk.ble.Ble;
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

import stubs.beacon.Beacon4;
import stubs.beacon.BeaconGatt;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BeaconGatt.class)
public class MTBeacon4BaseTest {

    private final List<Object> results = new ArrayList<>();
    private final MTBeacon4Base.ReadInfsCallBack readCallBack = new MTBeacon4Base.ReadInfsCallBack() {
        public void onSuccess(MTBeaconInfModel publicInf, MTBeaconInfModel[] privateInfs) {
            results.add(publicInf);
            // A copy is kept, so the recorded array does not depend on the array object passed in.
            results.add(privateInfs.clone());
        }
        public void onFail(ErroCode erro) { results.add(erro); }
    };
    private final MTBeacon4Base.BaseCallBack baseCallBack = new MTBeacon4Base.BaseCallBack() {
        public void onSuccess() { results.add("done"); }
        public void onFail(ErroCode erro) { results.add(erro); }
    };
    private MTBLEManager manager;
    private MTBeacon4Base beacon;

    @Before
    public void setUp() {
        manager = Ble.manager();
        new Beacon4(Ble.context(), Ble.MAC4, -60, null).enterRange();
        beacon = new MTBeacon4Base(Ble.context(), manager);
    }

    /**
     * There is no size check here, since a successful read adds two entries; callers clear the
     * leftover entry afterwards.
     */
    private Object run(boolean started) {
        assertTrue(started);
        Ble.idle(3000);
        return results.remove(0);
    }

    private MTBeaconInfModel readPublic(String pwd) {
        assertTrue(beacon.readAllInf(Ble.find(manager, Ble.MAC4), pwd, readCallBack));
        Ble.idle(3000);
        // Leaves the public model at index 0 and the private array at index 1, for the caller to
        // read and then clear.
        return (MTBeaconInfModel) results.get(0);
    }

    @Test
    public void readsAndSetsPublicAndPrivateParameters() {
        MTBeaconInfModel inf = readPublic(null);
        MTBeaconInfModel[] privates = (MTBeaconInfModel[]) results.get(1);
        // These are the device's defaults: sendhz 500, sendpower 1 and version V4.0.1.
        assertEquals("500 1 V4.0.1", inf.getSendhz() + " " + inf.getSendpower() + " " + inf.getVersion());
        // The device reports three private slots, and slot 2 carries beaconid 2.
        assertEquals(3, privates.length);
        assertEquals("2 FDA50693-A4E2-4FB1-AFCF-C6EB07647825 10001 3 59", privates[2].getBeaconid() + " " + privates[2].getBeaconUUID()
                + " " + privates[2].getMajor() + " " + privates[2].getMinor() + " " + privates[2].getMeasuedPower());
        // This clear is needed because run removes index 0, which would otherwise return the old
        // public model instead of "done".
        results.clear();

        inf.setSendhz(800);
        inf.setSendpower(3);
        assertEquals("done", run(beacon.setPublicParamters(Ble.find(manager, Ble.MAC4), null, inf, baseCallBack)));
        privates[1].setMajor(42);
        privates[1].setWeight(7);
        // Only one private model is passed, and the read-back checks that slot 1 took the new
        // major and weight.
        assertEquals("done", run(beacon.setPrivateParamters(Ble.find(manager, Ble.MAC4), null, privates[1], baseCallBack)));
        MTBeaconInfModel back = readPublic(null);
        MTBeaconInfModel backPrivate = ((MTBeaconInfModel[]) results.get(1))[1];
        // Public and private changes must both survive: sendhz 800, sendpower 3, major 42 and
        // weight 7.
        assertEquals("800 3 42 7", back.getSendhz() + " " + back.getSendpower() + " " + backPrivate.getMajor() + " " + backPrivate.getWeight());
    }

    @Test
    public void aNewPasswordIsThenNeededUntilUndevelop() {
        MTBeaconInfModel inf = readPublic(null);
        results.clear();
        inf.setNewpwd("1357");
        assertEquals("done", run(beacon.setPublicParamters(Ble.find(manager, Ble.MAC4), null, inf, baseCallBack)));
        assertEquals(1, Ble.find(manager, Ble.MAC4).getSetlev());
        // The same wrong password fails differently depending on the call: a read gives pwderro,
        // while setUndevelop gives connnectfail.
        assertEquals(ErroCode.ERROMAP.get("pwderro"), run(beacon.readAllInf(Ble.find(manager, Ble.MAC4), "0000", readCallBack)));
        assertEquals(ErroCode.ERROMAP.get("connnectfail"), run(beacon.setUndevelop(Ble.find(manager, Ble.MAC4), "0000", baseCallBack)));
        // The right password reads sendhz 500, so the password change left the other public values
        // alone.
        assertEquals(500, readPublic("1357").getSendhz());
        // The successful read left its private array in results.
        results.clear();

        assertEquals("done", run(beacon.setUndevelop(Ble.find(manager, Ble.MAC4), "1357", baseCallBack)));
        // Undevelop with the right password brings the device's level back to 0.
        assertEquals(0, Ble.find(manager, Ble.MAC4).getSetlev());
    }
}
