package com.bridania.presence

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager

/**
 * Geofencing on the platform's location service: every GPS fix is checked against each registered
 * geofence, and a geofence whose state changes is handed to the background service as a rule hit.
 */
object PresenceGeofenceManager : LocationListener {
    private class Geofence(val latitude: Double, val longitude: Double, val radius: Float) {
        // Every geofence starts outside, so the first fix inside counts as an entry
        var inside = false
    }

    private val geofences = LinkedHashMap<String, Geofence>()

    var isGeofencing = false
        private set

    private fun locationManager() =
        PresencePlugin.context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * The rule needs the keys id, latitude, longitude and radius (metres), read through toString.
     * A rule whose id is already registered is skipped.
     */
    fun registerGeofenceFromRule(rule: HashMap<String, Any>) {
        val id = rule["id"].toString()
        if (geofences.containsKey(id)) return
        geofences[id] = Geofence(
            rule["latitude"].toString().toDouble(),
            rule["longitude"].toString().toDouble(),
            rule["radius"].toString().toFloat()
        )
    }

    @SuppressLint("MissingPermission")
    fun startGeofencing() {
        locationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, this)
        isGeofencing = true
    }

    fun stopGeofencing() {
        locationManager().removeUpdates(this)
        geofences.clear()
        isGeofencing = false
    }

    override fun onLocationChanged(location: Location) {
        val distance = FloatArray(1)
        for ((id, geofence) in geofences) {
            Location.distanceBetween(location.latitude, location.longitude, geofence.latitude, geofence.longitude, distance)
            val inside = distance[0] <= geofence.radius
            if (inside == geofence.inside) continue
            geofence.inside = inside

            // The rule id is parsed as an Int, as didEnterRegion parses the region id
            val intent = Intent(PresencePlugin.context, PresenceBackgroundService::class.java)
                .setAction("RULE_HIT")
                .putExtra("ACTION_RULE_TRIGGERED", Integer.parseInt(id))
                .putExtra("ACTION_IS_ENTRY", inside)
            PresenceBackgroundService.enqueueWork(PresencePlugin.context, intent)
        }
    }
}
