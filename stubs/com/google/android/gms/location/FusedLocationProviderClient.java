// Stand-in for Google Play services' FusedLocationProviderClient: hands the work on to the
// platform's LocationManager (GPS provider). A missing location permission surfaces as the
// platform's SecurityException.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Location> getLastLocation() {
        return Task.completed(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
    }

    public void requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        LocationListener listener = location ->
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
        // Ignores the request's fastest interval and priority and always uses the GPS provider,
        // unlike Play services, which chooses location sources by priority.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0f, listener, looper);
        listeners.put(callback, listener);
    }

    public void removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
    }
}
