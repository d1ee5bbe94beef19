package com.bridania.presence

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PresenceGeofenceManagerTest {
    private val host = FlutterHost()

    @After
    fun stop() = host.stop()

    private fun geofence(id: Int, latitude: Double) =
        hashMapOf<String, Any>("id" to id, "latitude" to latitude, "longitude" to 4.0, "radius" to 100)

    init {
        host.call("initializePresence", arrayListOf(1L, 60L, "Presence", "Running", "ic_beacon"))
        host.call("registerGeofences", arrayListOf(arrayListOf(geofence(1, 52.0), geofence(2, 52.01))))
    }

    @Test
    fun entriesAndExitsReachDartSide() {
        host.location(52.0, 4.0)
        host.location(52.01, 4.0)
        host.location(53.0, 5.0)
        assertEquals(
            listOf("ruleTriggered [1, true]", "ruleTriggered [1, false]", "ruleTriggered [2, true]", "ruleTriggered [2, false]"),
            host.dartCalls
        )
    }

    @Test
    fun stopGeofencingEndsUpdates() {
        assertEquals("true", host.call("isGeofencing"))
        assertEquals("null", host.call("stopGeofencing"))
        assertEquals("false", host.call("isGeofencing"))
        host.location(52.0, 4.0)
        assertEquals(listOf<String>(), host.dartCalls)
    }
}
