package com.bridania.presence

import android.app.Notification
import android.app.NotificationManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PresenceBackgroundServiceTest {
    private val host = FlutterHost()

    @After
    fun stop() = host.stop()
    private val uuid = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6"

    // Flutter's codec delivers small whole numbers as Int, larger ones as Long
    private fun initialize(sdkKey: Number) =
        host.call("initializePresence", arrayListOf(sdkKey, 60, "Presence", "Looking for beacons", "ic_beacon"))

    @Test
    fun beaconInRangeReachesDartSideAfterForegroundNotification() {
        assertEquals("null", initialize(1))
        host.call("registerBeacons", arrayListOf(arrayListOf(hashMapOf<String, Any>("id" to 5, "uuid" to uuid, "major" to 1, "minor" to 2))))
        val notification = shadowOf(host.app.getSystemService(NotificationManager::class.java)).getNotification(753)
        assertEquals("Presence", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Looking for beacons", notification.extras.getString(Notification.EXTRA_TEXT))

        host.wait(6.0)
        host.beacon(uuid, 1, 2)
        host.wait(7.0)
        assertEquals(listOf("ruleTriggered [5, true]"), host.dartCalls)
    }

    @Test
    fun hitWithNoEngineForTheKeyIsDropped() {
        initialize(1L)
        host.plugin.onDetachedFromActivity()
        initialize(2L)
        assertEquals("null", host.call("registerGeofences", arrayListOf(arrayListOf(hashMapOf<String, Any>("id" to 3, "latitude" to 52.0, "longitude" to 4.0, "radius" to 100)))))
        host.location(52.0, 4.0)
        assertEquals(listOf<String>(), host.dartCalls)
    }
}
