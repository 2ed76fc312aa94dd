/*
 * Stand-in for the maker's RTC call SDK (see RTCSdk): the call state of this device.
 */
package com.smart.sdk.rtc.iotrtc;

import com.smart.sdk.rtc.iotrtc.entity.CallMessage;

public class IotRTC {

    private volatile CallMessage curSession;

    /**
     * The call in progress, or null when there is none.
     */
    public CallMessage getCurSession() {
        return curSession;
    }

    /**
     * Called by the call service with the call when it starts, and with null when it ends.
     */
    public void setCurSession(CallMessage session) {
        curSession = session;
    }
}
