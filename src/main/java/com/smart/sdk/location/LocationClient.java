/*
 * Turns the AMap location client into a blocking one-shot lookup. The constructor builds one
 * option set that the fluent setters change in place, so a setting applies to every later lookup.
 * Each locationSync call creates a fresh AMap client with those options and waits for the first
 * callback. If the callback gives no result, it falls back to the last known fix, then wraps the
 * result in a Location. locationCallable exposes the same lookup for running on an executor.
 */
package com.smart.sdk.location;

import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 定位sdk
 */
public class LocationClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(LocationClient.class);
    private final Context mContext;
    private final AMapLocationClientOption mOption;

    public static LocationClient newInstance(Context context) {
        return new LocationClient(context);
    }

    private LocationClient(Context context) {
        // Only the application context is kept, so this client does not hold on to the Context
        // passed in.
        mContext = context.getApplicationContext();
        mOption = new AMapLocationClientOption();
        //设置定位场景为签到
        mOption.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.SignIn);
        // 设置定位模式->设置定位模式为AMapLocationMode.Hight_Accuracy(高精度模式)
        mOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // 设置是否只定位一次
        mOption.setOnceLocation(true);
        // 设置是否开启缓存
        mOption.setLocationCacheEnable(true);
        // 设置是否返回地址
        mOption.setNeedAddress(true);
        //设置网络请求超时时间，单位毫秒
        mOption.setHttpTimeOut(15000);
    }

    /**
     * 设置网络请求超时时间，单位毫秒
     */
    public LocationClient setTimeout(long timeout) {
        // Only the network request time is limited; the wait in locationSync itself has no
        // timeout.
        mOption.setHttpTimeOut(timeout);
        return this;
    }

    public LocationClient setOnceLocationLatest(boolean onceLocationLatest) {
        // Goes straight into the shared option, so it also affects every later locationSync call
        // on this client.
        mOption.setOnceLocationLatest(onceLocationLatest);
        return this;
    }

    public Location locationSync() throws Exception {
        long start = System.currentTimeMillis();
        // Each call has its own result slot and latch, so calls running at once on one client
        // don't mix, and a result that comes before the wait is not lost.
        AMapLocation[] result = new AMapLocation[1];
        CountDownLatch latch = new CountDownLatch(1);
        AMapLocationListener listener = location -> {
            result[0] = location;
            latch.countDown();
        };
        AMapLocationClient locationClient = new AMapLocationClient(mContext);
        try {
            locationClient.setLocationOption(mOption);
            locationClient.setLocationListener(listener);
            locationClient.startLocation();
            // Blocks with no time limit until the listener fires, and throws InterruptedException
            // if the thread is interrupted.
            latch.await();
            // The measured time includes creating and configuring the client, not only the fix
            // itself.
            long cost = System.currentTimeMillis() - start;
            if (result[0] == null) {//空了拿最后一次可用的
                result[0] = locationClient.getLastKnownLocation();
            }
            LOGGER.info("location({}ms): {}", cost, result[0]);
            return new Location(result[0]);
        } finally {
            // The client is created per call and fully released here, after the result has been
            // read, whether the call returns or throws.
            locationClient.unRegisterLocationListener(listener);
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
    }

    public Callable<Location> locationCallable() {
        // Each call() on the returned Callable runs a complete new lookup.
        return this::locationSync;
    }

    public static String getSdkVersion() {
        // With the values in BuildConfig, the result is "v1.1.0_1660543638".
        return "v" + BuildConfig.VERSION_NAME + "_" + BuildConfig.BUILD_TIMESTAMP;
    }

}
