/*
 * Checks TRTCIntercomHelper's view of the RTC SDK. It must report talking exactly while the SDK's
 * iotRTC holds a current session and return that same session. It must also turn a device's
 * call_userlist property into compact JSON array text, or into empty text when the property is
 * JSON null.
 */
package com.smart.cloud.manage.community.intercom.rtc.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.smart.sdk.rtc.RTCSdk;
import com.smart.sdk.rtc.icloud.entity.DevicePropertyDTO;
import com.smart.sdk.rtc.iotrtc.entity.CallMessage;

import org.junit.Test;

public class TRTCIntercomHelperTest {

    @Test
    public void talkingWhileACallIsOn() {
        // The IotRTC behind RTCSdk is one static instance, so this relies on no earlier test
        // leaving a session set.
        assertFalse(TRTCIntercomHelper.isTalking());
        CallMessage call = new CallMessage("room-1", "door-1", "user-1");
        RTCSdk.iotRTC().setCurSession(call);
        assertTrue(TRTCIntercomHelper.isTalking());
        assertSame(call, TRTCIntercomHelper.getCurSession());
        // Clearing the session also resets the shared state for later tests.
        RTCSdk.iotRTC().setCurSession(null);
        assertFalse(TRTCIntercomHelper.isTalking());
        assertNull(TRTCIntercomHelper.getCurSession());
    }

    @Test
    public void callUserListIsTheArrayTextOrEmptyForNull() {
        DevicePropertyDTO list = DevicePropertyDTO.fromJson("{\"properties\":{\"call_userlist\":[\"u1\", \"u2\"]}}");
        // The expected text drops the space after the comma in the input.
        assertEquals("[\"u1\",\"u2\"]", TRTCIntercomHelper.getCallUserList(list));
        DevicePropertyDTO none = DevicePropertyDTO.fromJson("{\"properties\":{\"call_userlist\":null}}");
        // A JSON null value gives empty text, not "null".
        assertEquals("", TRTCIntercomHelper.getCallUserList(none));
    }
}
