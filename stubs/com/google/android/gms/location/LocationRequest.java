// Stand-in for Google Play services' LocationRequest: the update interval the client passes to
// the LocationManager, with the fastest interval and priority kept as given.
package com.google.android.gms.location;

public class LocationRequest {
    long interval;
    long fastestInterval;
    int priority;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }
}
