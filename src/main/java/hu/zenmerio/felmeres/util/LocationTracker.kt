/*
 * Follows GPS and network fixes while started and keeps the best recent one for the camera.
 */
package hu.zenmerio.felmeres.util

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

class LocationTracker(context: Context) : LocationListener {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    @Volatile private var last: Location? = null

    @SuppressLint("MissingPermission")
    fun start() {
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            if (!manager.allProviders.contains(provider)) continue
            manager.getLastKnownLocation(provider)?.let(::onLocationChanged)
            manager.requestLocationUpdates(provider, 1000L, 0f, this, Looper.getMainLooper())
        }
    }

    fun stop() = manager.removeUpdates(this)

    fun snapshot(): Location? = last

    override fun onLocationChanged(location: Location) {
        val current = last
        // A newer fix wins unless it is much less accurate than one from the last half minute.
        if (current == null || location.time - current.time > 30_000 || !current.hasAccuracy() ||
            (location.hasAccuracy() && location.accuracy <= current.accuracy * 2)) last = location
    }

    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: android.os.Bundle?) = Unit
    override fun onProviderEnabled(provider: String) = Unit
    override fun onProviderDisabled(provider: String) = Unit
}
