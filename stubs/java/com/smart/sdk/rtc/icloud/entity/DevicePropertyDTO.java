/*
 * Stand-in for the maker's RTC call SDK (see RTCSdk): a device's properties as its cloud JSON
 * gives them, {"properties": {"name": value, ...}}, filled with Gson.
 */
package com.smart.sdk.rtc.icloud.entity;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class DevicePropertyDTO {

    private JsonObject properties;

    public static DevicePropertyDTO fromJson(String json) {
        return new Gson().fromJson(json, DevicePropertyDTO.class);
    }

    /**
     * The property's JSON value (JsonNull for a JSON null), or null when the device lacks it.
     */
    public JsonElement getPropertyValue(String name) {
        return properties == null ? null : properties.get(name);
    }
}
