/*
 * Copies one AMap location result into a plain value object. The error code and message are always
 * kept. Coordinates, district and city codes, city and address are filled only when the code is 0;
 * otherwise they stay 0.0 or null. The distance helpers hand the work to Android's distance
 * computation and return meters.
 */
package com.smart.sdk.location;

import com.amap.api.location.AMapLocation;

public class Location {

    private boolean success;
    private int errorCode;
    private String errorMsg;

    private double latitude;//纬度
    private double longitude;//经度
    private String adCode;
    private String cityAdCode;
    private String city;
    private String address;

    public Location(AMapLocation mapLocation) {
        errorCode = mapLocation.getErrorCode();
        errorMsg = mapLocation.getErrorInfo();
        // Success depends only on the error code being 0, not on whether coordinates or an address
        // are present.
        success = errorCode == 0;
        if (success) {
            this.latitude = mapLocation.getLatitude(); // 获取纬度
            this.longitude = mapLocation.getLongitude(); // 获取经度
            this.adCode = mapLocation.getAdCode();
            // The city code is the first four characters of the district code plus "00", e.g.
            // "110105" becomes "110100"; a missing or shorter district code is kept as it is.
            this.cityAdCode = this.adCode == null || this.adCode.length() < 4 ? this.adCode
                    : this.adCode.substring(0, 4) + "00";
            this.city = mapLocation.getCity();
            this.address = mapLocation.getAddress();
        }
    }

    public boolean isSuccess() {
        return success;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * After a failed fix this returns 0.0, which is itself a valid coordinate, so check isSuccess
     * first.
     */
    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getAdCode() {
        return this.adCode;
    }

    public String getCityAdCode() {
        return this.cityAdCode;
    }

    public String getCity() {
        return this.city;
    }

    public String getAddress() {
        return this.address;
    }

    //计算到目的地的米数
    public float distanceTo(double targetLat, double targetLon) {
        // Uses this object's stored coordinates, so on a failed fix the distance is measured from
        // (0, 0).
        return Location.distanceBetween(this.latitude, this.longitude, targetLat, targetLon);
    }

    public static float distanceBetween(double startLatitude, double startLongitude,
            double endLatitude, double endLongitude) {
        // Android writes the distance in meters to results[0]. A one-element array asks only for
        // the distance; longer arrays would also receive bearings.
        float[] results = new float[1];
        android.location.Location.distanceBetween(startLatitude, startLongitude,
                endLatitude, endLongitude, results);
        return results[0];
    }

}
