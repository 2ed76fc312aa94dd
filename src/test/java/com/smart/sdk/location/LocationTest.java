/*
 * Tests LocationClient and Location, which wrap AMap's location SDK. The first test runs AMap's
 * own client, which cannot reach its service here, and expects a failed Location carrying AMap's
 * error. Two tests swap in ShadowAMapClient so the test delivers fixes to each started client's
 * listener. They check that a fix given during startLocation is kept and that two requests on one
 * client each wait for their own fix. The last tests build Location from a hand-made AMapLocation
 * to check its fields and distances, and check the SDK version text.
 */
package com.smart.sdk.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    @Test
    public void oneShotLocationCarriesAMapsErrorWhereItsServiceCantBeReached() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Records the privacy notice and consent that AMap's SDK asks for before a client may be
        // used.
        AMapLocationClient.updatePrivacyShow(app, true, true);
        AMapLocationClient.updatePrivacyAgree(app, true);
        // Permissions are granted so the failure being tested does not come from a permission
        // check.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The callable blocks until a result or the 3000 ms timeout, so it runs on its own thread
        // while this thread drives the main looper.
        FutureTask<Location> task = new FutureTask<>(LocationClient.newInstance(app).setTimeout(3000).locationCallable());
        new Thread(task).start();
        // Up to 300 rounds of 200 ms of looper time, or 60 s in all, with short real sleeps that
        // let the worker thread move on.
        for (int i = 0; i < 300 && !task.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
        Location location = task.get(1, TimeUnit.SECONDS);
        assertFalse(location.isSuccess());
        assertNotEquals(0, location.getErrorCode());
        assertNotNull(location.getErrorMsg());
        // A failed Location keeps latitude 0.0.
        assertEquals(0.0, location.getLatitude(), 0);
    }

    /** AMap's client without its service: the test hands each started client its fix. */
    @Implements(AMapLocationClient.class)
    public static class ShadowAMapClient {
        /**
         * This list is written from request threads and read by the test thread, hence the
         * copy-on-write list. It is static, so tests must clear it.
         */
        static final List<ShadowAMapClient> started = new CopyOnWriteArrayList<>();
        /**
         * This value is static and shared across tests, so each test that uses the shadow sets it
         * first.
         */
        static AMapLocation cachedFix;
        /**
         * The listener is kept so the test can deliver fixes by hand.
         */
        AMapLocationListener listener;

        /**
         * The constructor does nothing, so no AMap service is started.
         */
        @Implementation protected void __constructor__(Context context) {}
        @Implementation protected void setLocationListener(AMapLocationListener listener) { this.listener = listener; }
        @Implementation protected void unRegisterLocationListener(AMapLocationListener listener) {}
        @Implementation protected void stopLocation() {}
        @Implementation protected void onDestroy() {}

        /** A cached fix comes at once, before startLocation returns. */
        @Implementation protected void startLocation() {
            started.add(this);
            // The cached fix is delivered on the thread that called startLocation, before the
            // request begins to wait.
            if (cachedFix != null) listener.onLocationChanged(cachedFix);
        }
    }

    private static AMapLocation fix(double latitude) {
        AMapLocation fix = new AMapLocation("lbs");
        fix.setLatitude(latitude);
        fix.setAdCode("110101");
        return fix;
    }

    /**
     * Runs the request on a daemon thread so that a request that never gets a fix cannot keep the
     * JVM alive.
     */
    private static FutureTask<Location> waiting(LocationClient client) throws InterruptedException {
        FutureTask<Location> task = new FutureTask<>(client.locationCallable());
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
        while (thread.getState() != Thread.State.WAITING && !task.isDone()) Thread.sleep(5);
        return task;
    }

    @Test
    @Config(shadows = ShadowAMapClient.class, instrumentedPackages = "com.amap.api.location")
    public void aFixThatComesBeforeTheWaitIsKept() throws Exception {
        // The fix arrives inside startLocation, before the request waits, and must still be the
        // result.
        ShadowAMapClient.cachedFix = fix(39.9);
        Location location = waiting(LocationClient.newInstance(RuntimeEnvironment.getApplication())).get(5, TimeUnit.SECONDS);
        assertEquals(39.9, location.getLatitude(), 0);
    }

    @Test
    @Config(shadows = ShadowAMapClient.class, instrumentedPackages = "com.amap.api.location")
    public void requestsAtOnceOnOneClientEachGetTheirOwnFix() throws Exception {
        ShadowAMapClient.cachedFix = null;
        // Clearing makes indices 0 and 1 belong to this test's two requests, because waiting
        // returns only after the first has started. A null cachedFix means neither request gets a
        // fix at once.
        ShadowAMapClient.started.clear();
        LocationClient client = LocationClient.newInstance(RuntimeEnvironment.getApplication());
        FutureTask<Location> first = waiting(client);
        FutureTask<Location> second = waiting(client);
        ShadowAMapClient.started.get(0).listener.onLocationChanged(fix(1));
        assertEquals(1, first.get(5, TimeUnit.SECONDS).getLatitude(), 0);
        // The 50 ms give the second request time to finish wrongly on the first client's fix.
        Thread.sleep(50);
        assertFalse("the second request still waits for its own fix", second.isDone());
        ShadowAMapClient.started.get(1).listener.onLocationChanged(fix(2));
        assertEquals(2, second.get(5, TimeUnit.SECONDS).getLatitude(), 0);
    }

    @Test
    public void aFixGivesItsPlaceAndDistances() {
        AMapLocation fix = new AMapLocation("lbs");
        fix.setErrorCode(0);
        fix.setLatitude(39.9087);
        fix.setLongitude(116.3975);
        fix.setAdCode("110101");
        fix.setCity("北京市");
        fix.setAddress("北京市东城区东长安街");
        Location location = new Location(fix);
        assertTrue(location.isSuccess());
        // The city code comes from the district code with its last two digits set to 00: 110101
        // becomes 110100.
        assertEquals("110101 110100 北京市 北京市东城区东长安街", location.getAdCode() + " " + location.getCityAdCode()
                + " " + location.getCity() + " " + location.getAddress());
        // to Shanghai People's Square, about 1067 km
        assertEquals(1_067_000, location.distanceTo(31.2304, 121.4737), 5_000);
        // The instance method and the static one must agree exactly for the same two points.
        assertEquals(location.distanceTo(31.2304, 121.4737), Location.distanceBetween(39.9087, 116.3975, 31.2304, 121.4737), 0);

        // a fix whose address lookup gave no district code
        fix.setAdCode("");
        // An empty district code gives an empty city code.
        assertEquals("", new Location(fix).getCityAdCode());
    }

    @Test
    public void versionText() {
        // The version text is compared exactly.
        assertEquals("v1.1.0_1660543638", LocationClient.getSdkVersion());
    }
}
