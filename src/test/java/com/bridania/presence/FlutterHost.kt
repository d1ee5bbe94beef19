package com.bridania.presence

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.TimeUnit
import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.simulator.StaticBeaconSimulator
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * Does the part of the app and the Flutter engine for the plugin: a FlutterActivity with its engine, the
 * plugin attached to both, Bluetooth LE on, and each started background service run as Android runs it.
 * It also plays the Dart side of channel "presence" and records the calls that reach it.
 */
class FlutterHost {
    val app = RuntimeEnvironment.getApplication()
    private val activity: FlutterActivity = Robolectric.buildActivity(FlutterActivity::class.java).create().get()
    private val engine = activity.flutterEngine!!
    private val dart = MethodChannel(engine.dartExecutor.dartSide, "presence")
    private val beacons = StaticBeaconSimulator().apply { beacons = ArrayList() }

    /** The calls that the plugin made to the Dart side, as "<method> <arguments>". */
    val dartCalls = ArrayList<String>()

    val plugin = PresencePlugin()

    init {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(app, engine.dartExecutor))
        plugin.onAttachedToActivity(ActivityPluginBinding(activity))
        dart.setMethodCallHandler { call, _ -> dartCalls.add("${call.method} ${call.arguments}") }
    }

    /** Sends a call as the Dart side; returns the reply as text, "notImplemented" or "no reply". */
    fun call(method: String, arguments: Any? = null): String {
        var reply = "no reply"
        dart.invokeMethod(method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) {
                reply = result.toString()
            }

            override fun notImplemented() {
                reply = "notImplemented"
            }
        })
        settle()
        return reply
    }

    /**
     * Stops beacons and geofencing, which live on in the plugin's objects from one test to the next, and takes the
     * simulated beacons away: at each scan cycle AltBeacon's simulator check leaves only FLAG_DEBUGGABLE in the
     * app's flags, so the package would read as not installed.
     */
    fun stop() {
        BeaconManager.setBeaconSimulator(null)
        call("stopBeacons")
        call("stopGeofencing")
    }

    /** A beacon of that identity comes in range, reported by AltBeacon's simulator in a debuggable app. */
    fun beacon(uuid: String, major: Int, minor: Int) {
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        beacons.beacons.add(Beacon.Builder().setId1(uuid).setId2("$major").setId3("$minor").setRssi(-60).setTxPower(-59).build())
        BeaconManager.setBeaconSimulator(beacons)
    }

    fun location(latitude: Double, longitude: Double) {
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            time = System.currentTimeMillis()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        settle()
    }

    /** Lets the time pass, in steps, for the plugin's timer thread and for the main looper. */
    fun wait(seconds: Double) {
        repeat((seconds * 10).toInt()) {
            Thread.sleep(100)
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            settle()
        }
    }

    /** Runs what is due on the main looper, then each background service started meanwhile. */
    private fun settle() {
        ShadowLooper.idleMainLooper()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            if (intent.component?.className == PresenceBackgroundService::class.java.name) {
                Robolectric.buildService(PresenceBackgroundService::class.java, intent).create().startCommand(0, 1)
            }
        }
    }
}
