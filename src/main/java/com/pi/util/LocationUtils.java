/*
 * Gets the device location through the Android LocationManager, but only after a location
 * permission request made through PermissionUtils. The one-shot and continuous entry points both
 * go through requestPermission, which calls requestLocation only once permission is granted.
 * requestLocation picks GPS if it is enabled, otherwise the network provider, and registers a
 * listener that forwards each fix to the caller's callback. A one-shot listener removes itself
 * after its first update, while a continuous listener is kept in static fields so unregister can
 * remove it later.
 */
package com.pi.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.List;

public final class LocationUtils {
    /**
     * Passing zero time and zero distance asks for the first fix the provider can give; onlyOnce
     * then removes the listener after that single delivery.
     */
    public static void getCurrentLocation(final LocationCallBack callBack) {
        requestPermission(callBack, true, 0, 0);
    }

    /**
     * Only the latest continuous registration is kept. A second register call removes the earlier
     * listener before overwriting these, and unregister then removes the current one.
     */
    private static LocationManager sLocationManager;
    private static LocationListener sLocationListener = null;

    /**
     * minTime is in milliseconds and minDistance in meters, both handed unchanged to
     * requestLocationUpdates; updates keep arriving until unregister or another register call.
     */
    public static void register(LocationCallBack callBack, long minTime, float minDistance) {
        requestPermission(callBack, false, minTime, minDistance);
    }

    @SuppressLint("MissingPermission")
    private static void requestLocation(final LocationCallBack callBack, final boolean onlyOnce,
                                        long minTime, float minDistance) {
        // With a null callback nothing is registered and no error is reported anywhere.
        if (callBack == null) return;
        final LocationManager locationManager =
                (LocationManager) AppUtil.getApp().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            callBack.onFail("LocationManager == null");
            return;
        }
        // getProviders(true) lists only enabled providers, so a switched-off GPS falls through to
        // the network provider, and if both are off the caller gets onFail.
        List<String> providers = locationManager.getProviders(true);
        // Prefer GPS, fall back to the network provider
        String locationProvider;
        if (providers.contains(LocationManager.GPS_PROVIDER)) {
            locationProvider = LocationManager.GPS_PROVIDER;
        } else if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            locationProvider = LocationManager.NETWORK_PROVIDER;
        } else {
            callBack.onFail("无可用的定位方式，请打开GPS");
            return;
        }

        LocationListener locationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                if (location != null) {
                    callBack.onSuccess(location);
                } else {
                    callBack.onFail("location == null");
                }
                // The listener is removed after the first update whether it delivered a location
                // or a failure.
                if (onlyOnce) locationManager.removeUpdates(this);
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            public void onProviderEnabled(String provider) {
            }

            public void onProviderDisabled(String provider) {
            }
        };
        // One-shot listeners are never stored, so unregister cannot cancel a pending
        // getCurrentLocation.
        if (!onlyOnce) {
            unregister();
            sLocationManager = locationManager;
            sLocationListener = locationListener;
        }
        locationManager.requestLocationUpdates(locationProvider, minTime, minDistance,
                locationListener);
    }

    /**
     * The permission request is asynchronous, so location setup happens later inside onGranted; a
     * denial, permanent or not, goes to onFail.
     */
    private static void requestPermission(final LocationCallBack callBack, boolean onlyOnce, long minTime, float minDistance) {
        PermissionUtils.permission("LOCATION")
                .callback(new PermissionUtils.FullCallback() {
                    @SuppressLint("MissingPermission")
                    public void onGranted(List<String> permissionsGranted) {
                        requestLocation(callBack, onlyOnce, minTime, minDistance);
                    }

                    public void onDenied(List<String> permissionsDeniedForever,
                                         List<String> permissionsDenied) {
                        if (callBack != null) {
                            callBack.onFail("定位权限被拒绝");
                        }
                    }
                }).request();
    }

    /**
     * If register was never called, both fields are null and this does nothing.
     */
    public static void unregister() {
        if (sLocationManager != null && sLocationListener != null) {
            sLocationManager.removeUpdates(sLocationListener);
        }
    }

    public interface LocationCallBack {
        void onSuccess(Location location);

        void onFail(String message);
    }
}
