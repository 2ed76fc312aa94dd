package com.smart.cloud.manage.community.intercom.rtc.util;

import static org.junit.Assert.assertEquals;

import com.smart.sdk.rtc.icloud.entity.DevicePropertyDTO;

import org.junit.Test;

public class TRTCIntercomHelperTest {

    @Test
    public void callUserListIsTheArrayTextOrEmptyForNull() {
        DevicePropertyDTO list = DevicePropertyDTO.fromJson("{\"properties\":{\"call_userlist\":[\"u1\", \"u2\"]}}");
        assertEquals("[\"u1\",\"u2\"]", TRTCIntercomHelper.getCallUserList(list));
        DevicePropertyDTO none = DevicePropertyDTO.fromJson("{\"properties\":{\"call_userlist\":null}}");
        assertEquals("", TRTCIntercomHelper.getCallUserList(none));
    }
}
