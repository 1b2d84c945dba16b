// Stand-in for Google Play services' LocationCallback: the client calls onLocationResult for each
// location update.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult locationResult) {
    }
}
