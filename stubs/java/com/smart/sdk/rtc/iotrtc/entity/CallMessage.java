/*
 * Stand-in for the maker's RTC call SDK (see RTCSdk): one call, between a device and a user, in a room.
 */
package com.smart.sdk.rtc.iotrtc.entity;

public class CallMessage {

    private final String roomId;
    private final String fromId;
    private final String toId;

    public CallMessage(String roomId, String fromId, String toId) {
        this.roomId = roomId;
        this.fromId = fromId;
        this.toId = toId;
    }

    @Override
    public String toString() {
        return "CallMessage{roomId=" + roomId + ", from=" + fromId + ", to=" + toId + "}";
    }
}
