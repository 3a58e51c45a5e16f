package us.zalnonix.promoters.ui

import android.location.Location
import android.location.LocationListener
import android.os.Build
import android.os.Bundle

import java.time.Instant

import us.zalnonix.promoters.location.LocationService
import us.zalnonix.promoters.rules.Rules

internal class IdleLocationListener : LocationListener {
    @Suppress("DEPRECATION")
    override fun onLocationChanged(loc: Location) {
        // Skips when the location service or asset tracking is running, so this listener never
        // overwrites their fixes.
        if (LocationService.running.value || LocationService.assetTracking.value) return
        // Absent accuracy, speed or bearing become null. The mock flag uses isMock from API 31 and
        // the deprecated call before that.
        LocationService.latest.value = Rules.Fix(
            loc.latitude, loc.longitude,
            if (loc.hasAccuracy()) loc.accuracy else null,
            Instant.ofEpochMilli(loc.time),
            if (Build.VERSION.SDK_INT >= 31) loc.isMock else loc.isFromMockProvider,
            if (loc.hasSpeed()) loc.speed else null,
            if (loc.hasBearing()) loc.bearing else null,
        )
    }

    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

    override fun onProviderEnabled(provider: String) {}

    override fun onProviderDisabled(provider: String) {}
}
