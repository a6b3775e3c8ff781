/*
 * Takes a single snapshot of the last known location in the constructor, reading the GPS and
 * network providers that are enabled and keeping whichever fix has the later timestamp. The
 * getters return that snapshot, so a new instance is needed to see later fixes. canGetLocation
 * checks provider enablement live, and showSettingsAlert offers to open the system location
 * settings.
 */
package com.talnonix.infea;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

/**
 * The newest known location of the GPS and network providers.
 */
public class GPSTracker {
    private final Context context;
    private final LocationManager locationManager;
    private Location location = null;

    public GPSTracker(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                // A disabled provider is skipped. getLastKnownLocation throws SecurityException
                // without location permission; it is caught per provider, so the other provider is
                // still tried.
                Location known = locationManager.isProviderEnabled(provider) ? locationManager.getLastKnownLocation(provider) : null;
                // A strictly later time wins, so on a tie the GPS fix, read first, is kept; a
                // network fix at 2000 beats a GPS fix at 1000.
                if (known != null && (location == null || known.getTime() > location.getTime())) {
                    location = known;
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean canGetLocation() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public double getLatitude() {
        // With no fix both getters return 0, the same value as a real fix on the equator or prime
        // meridian.
        return location != null ? location.getLatitude() : 0;
    }

    public double getLongitude() {
        return location != null ? location.getLongitude() : 0;
    }

    public void showSettingsAlert() {
        new AlertDialog.Builder(context)
                .setTitle("Location")
                .setMessage("Location is off. Open the location settings?")
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
