package com.smart.sdk.location;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    @Test
    public void measuresDistances() {
        // Beijing Tiananmen to Shanghai People's Square, about 1067 km
        float meters = Location.distanceBetween(39.9087, 116.3975, 31.2304, 121.4737);
        assertEquals(1_067_000, meters, 5_000);
    }

    @Test
    public void versionText() {
        assertEquals("v1.1.0_1660543638", LocationClient.getSdkVersion());
    }
}
