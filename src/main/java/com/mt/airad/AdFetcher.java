/*
 * Reads the device's last known fix and a geocoded place, keeps them in AdConfig and sends them to
 * the server through AdRequestBuilder. poll() is the single entry point. It checks the permission,
 * scans the enabled providers for a fix and asks Geocoder for one address. It then builds one map
 * with LO, LA, P, C and A, which becomes AdConfig.lastParams and is passed to fetchLongLat and
 * then fetchLocation.
 */
package com.mt.airad;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Reports where the device is: the last known longitude and latitude, and the province, city and
 * area that Geocoder finds there. AdManager polls it while the SDK is ready.
 */
class AdFetcher {

    private Context context;
    /**
     * Built once in the constructor and reused by every poll.
     */
    private AdRequestBuilder requestBuilder;

    /**
     * Building the AdRequestBuilder builds a DeviceInfoCollector, which sets
     * AdConfig.multiAdInstalled before AdManager checks it.
     */
    protected AdFetcher(Context context) {
        this.context = context;
        this.requestBuilder = new AdRequestBuilder(context);
    }

    /**
     * Without the location permission or a known location, nothing is kept or sent. A place that
     * Geocoder cannot name is sent as AdConfig.defaultFillValue.
     */
    protected void poll() {
        if (!DeviceInfoCollector.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            return;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        // Only enabled providers are asked; the first one that has a fix wins, in the order
        // LocationManager lists them, not by age or accuracy.
        for (String provider : locationManager.getProviders(true)) {
            location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                break;
            }
        }
        if (location == null) {
            return;
        }
        HashMap<String, String> params = new HashMap<String, String>();
        // String concatenation gives Double's text form; a longitude of 116.4 is sent as "116.4",
        // which ControlTest checks in lastParams.
        params.put("LO", "" + location.getLongitude());
        params.put("LA", "" + location.getLatitude());
        // An empty Address returns null from its getters, so a failed or empty lookup still ends
        // with all three place keys filled by placeName.
        Address address = new Address(Locale.getDefault());
        try {
            List<Address> addresses = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                address = addresses.get(0);
            }
        } catch (Exception e) {
        }
        params.put("P", placeName(address.getAdminArea()));
        params.put("C", placeName(address.getLocality()));
        params.put("A", placeName(address.getSubLocality()));
        // Each poll replaces the whole map rather than merging into the previous one.
        AdConfig.getInstance().lastParams = params;
        requestBuilder.fetchLongLat(params);
        requestBuilder.fetchLocation(params);
    }

    private String placeName(String name) {
        return name == null ? AdConfig.defaultFillValue : name;
    }
}
