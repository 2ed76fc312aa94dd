/*
 * Stand-in for the maker's RTC call SDK, which can't be had here. It keeps only the current call,
 * which the call service sets when a call starts and clears when it ends.
 */
package com.smart.sdk.rtc;

import com.smart.sdk.rtc.iotrtc.IotRTC;

public class RTCSdk {

    private static final IotRTC IOT_RTC = new IotRTC();

    public static IotRTC iotRTC() {
        return IOT_RTC;
    }
}
