/*
 * Wraps the RTC SDK's call state and one device property for the intercom. A call counts as active
 * whenever the SDK reports a current session, and the device's user list is read from its
 * properties and returned as JSON text.
 */
package com.smart.cloud.manage.community.intercom.rtc.util;

import com.google.gson.JsonElement;
import com.smart.sdk.rtc.RTCSdk;
import com.smart.sdk.rtc.icloud.entity.DevicePropertyDTO;
import com.smart.sdk.rtc.iotrtc.entity.CallMessage;

//SDK 帮助类
public class TRTCIntercomHelper {

    /**
     * 是否正在通话
     */
    public static boolean isTalking() {
        // Each method asks the SDK again, so a session seen here may already be gone when
        // getCurSession is called next.
        return RTCSdk.iotRTC().getCurSession() != null;
    }

    public static CallMessage getCurSession() {
        return RTCSdk.iotRTC().getCurSession();
    }

    /**
     * 获取本对讲机的用户 id 列表
     */
    public static String getCallUserList(DevicePropertyDTO propertyDTO) {
        JsonElement callUserList = propertyDTO.getPropertyValue("call_userlist");
        // A JSON null property yields an empty string; any other value must be a JSON array, or
        // getAsJsonArray throws.
        return callUserList.isJsonNull() ? "" : callUserList.getAsJsonArray().toString();
    }

}
