/*
 * Stores each platform location fix in LocationService.latest, but only while neither the running
 * nor the assetTracking flag is set; provider and status callbacks do nothing.
 */
package us.zalnonix.promoters.ui

import android.location.Location
import android.location.LocationListener
import android.os.Bundle

import us.zalnonix.promoters.location.LocationService

internal class IdleLocationListener : LocationListener {
    override fun onLocationChanged(loc: Location) {
        // When either mode is active, that mode owns latest, so idle fixes are dropped.
        if (LocationService.running.value || LocationService.assetTracking.value) return
        LocationService.latest.value = LocationService.fixOf(loc)
    }

    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

    override fun onProviderEnabled(provider: String) {}

    override fun onProviderDisabled(provider: String) {}
}
