package com.bridania.presence

import android.app.NotificationManager
import org.altbeacon.beacon.BeaconManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PresencePluginTest {
    private val host = FlutterHost()

    @After
    fun stop() = host.stop()

    private fun rule(id: Int, uuid: String, major: Any = 1, minor: Any = 2) =
        hashMapOf<String, Any>("id" to id, "uuid" to uuid, "major" to major, "minor" to minor)

    private fun monitoredIds() =
        BeaconManager.getInstanceForApplication(host.app).monitoredRegions.map { it.uniqueId }.sorted()

    private fun foregroundNotification() =
        shadowOf(host.app.getSystemService(NotificationManager::class.java)).getNotification(753)

    @Test
    fun repliesPlatformVersionInitializedAndNotImplemented() {
        assertEquals("Android 15", host.call("getPlatformVersion"))
        assertEquals("null", host.call("initialized"))
        assertEquals("notImplemented", host.call("noSuchMethod"))
    }

    @Test
    fun registerBeaconsScansInForegroundAndMonitorsEachRule() {
        val uuid = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6"
        assertEquals("null", host.call("registerBeacons", arrayListOf(arrayListOf(rule(1, uuid), rule(2, uuid, 3, 4)))))
        assertEquals("true", host.call("isScanningBeacons"))
        assertNotNull(foregroundNotification())

        host.wait(6.0)
        assertEquals(listOf("1", "2"), monitoredIds())

        assertEquals("null", host.call("stopBeacons"))
        assertEquals("false", host.call("isScanningBeacons"))
        assertEquals(listOf<String>(), monitoredIds())
    }

    @Test
    fun moveToBackgroundWhileStoppedScansWithoutNotification() {
        host.call("moveToBackground")
        assertEquals("true", host.call("isScanningBeacons"))
        assertNull(foregroundNotification())
    }

    @Test
    fun moveWhileScanningSwitchesNotificationAndKeepsEachRule() {
        val uuid = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6"
        host.call("initializePresence", arrayListOf(1, 60, "Presence", "Looking for beacons", "ic_beacon"))
        host.call("registerBeacons", arrayListOf(arrayListOf(rule(1, uuid))))
        host.wait(6.0)
        assertEquals("null", host.call("moveToBackground"))
        assertNull(foregroundNotification())
        assertEquals("null", host.call("moveToForeground"))
        assertNotNull(foregroundNotification())

        host.beacon(uuid, 1, 2)
        host.wait(7.0)
        assertEquals(listOf("ruleTriggered [1, true]"), host.dartCalls)
    }

    @Test
    fun badRuleIsNotMonitoredAndNoRegionTwice() {
        val uuid = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6"
        host.call("registerBeacons", arrayListOf(arrayListOf(rule(7, uuid), rule(7, uuid))))
        host.call("registerBeacons", arrayListOf(arrayListOf(rule(8, "not-a-uuid"))))
        host.wait(6.0)
        assertEquals(listOf("7"), monitoredIds())
        assertEquals(1, ShadowLog.getLogsForTag("BeaconService").count { it.msg == "start monitoring received" })
    }
}
