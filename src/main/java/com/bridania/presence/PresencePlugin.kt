/*
 * Connects a Flutter method channel named "presence" to PresenceBeaconManager,
 * PresenceGeofenceManager and PresenceBackgroundService. Engine attachment stores the application
 * context in the companion, and activity attachment stores the current activity and fills
 * ContextHolder, which the beacon code reads. onMethodCall dispatches on the method name and
 * answers each handled call through result. initializePresence saves the notification texts and
 * icon to shared preferences, where the foreground notification built by startBeaconScanning(true)
 * reads them. registerBeacons starts scanning at once, then registers its regions five seconds
 * later on a timer thread.
 */
package com.bridania.presence

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.RemoteException
import androidx.annotation.NonNull
import androidx.annotation.RequiresApi
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.util.Timer
import java.util.TimerTask

/** PresencePlugin */
class PresencePlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    /// The MethodChannel that will the communication between Flutter and native Android
    private lateinit var methodChannel: MethodChannel
    private var activity: Activity? = null

    @SuppressLint("StaticFieldLeak")
    companion object {
        /**
         * Set in onAttachedToEngine; reading it earlier throws
         * UninitializedPropertyAccessException, and PresenceBeaconManager builds its BeaconManager
         * from it on first use.
         */
        lateinit var context: Context

        /**
         * Name of the preferences file shared with PresenceBeaconManager, which reads the
         * notification keys and writes presence_started.
         */
        const val sharedPreferencesKey = "presence_plugin_cache"
        private const val TAG = "PresencePlugin"
    }

    override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel = MethodChannel(flutterPluginBinding.binaryMessenger, "presence")
        methodChannel.setMethodCallHandler(this)
        // This must be set before PresenceBeaconManager is first touched, since that object's
        // initializer reads it.
        context = flutterPluginBinding.applicationContext
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity

        // Beacon manager needs application context
        ContextHolder.applicationContext = binding.activity.applicationContext
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // Only the activity is cleared; ContextHolder keeps the last application context.
        activity = null
    }

    override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel.setMethodCallHandler(null)
    }

    @RequiresApi(Build.VERSION_CODES.M)
    @Throws(RemoteException::class)
    override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
        if (call.method == "getPlatformVersion") {
            result.success("Android ${android.os.Build.VERSION.RELEASE}")
        } else if (call.method == "initialized") {
            result.success(null)
        } else if (call.method == "initializePresence") {
            // The argument order is sdk key, auto sync interval, title, body, icon. Elements 0 and
            // 1 arrive as Int or Long, depending on their size.
            val presenceAuth = call.arguments() as ArrayList<*>
            val presenceSdkKey = (presenceAuth[0] as Number).toLong()
            val autoSyncInterval = (presenceAuth[1] as Number).toLong()

            // Storing the notification texts and icon for the foreground service
            val notificationTitle = presenceAuth[2] as String
            val notificationBody = presenceAuth[3] as String
            val notificationIcon = presenceAuth[4] as String

            val prefs = context.getSharedPreferences(sharedPreferencesKey, Context.MODE_PRIVATE)

            // Each key is written by its own editor, and apply() commits it asynchronously.
            prefs.edit().putString("notification_title", notificationTitle).apply()
            prefs.edit().putString("notification_body", notificationBody).apply()
            prefs.edit().putString("notification_icon", notificationIcon).apply()

            PresenceBackgroundService.setSdkKey(presenceSdkKey)

            PresenceBackgroundService.setAutoSyncInterval(autoSyncInterval)

            // Hands the flutter engine of the activity, if there is one, to the background service
            PresenceBackgroundService.setFlutterEngine(presenceSdkKey, (activity as FlutterActivity?)?.flutterEngine)
            result.success(null)
        } else if (call.method == "registerBeacons") {
            // After binding, register the regions
            val beaconRegions = call.arguments() as ArrayList<*>

            // If the manager is already bound, this only logs, so the foreground or background
            // mode chosen at the earlier bind stays in effect.
            PresenceBeaconManager.startBeaconScanning(true)

            // Registers the regions after a delay so the beacon manager can bind first
            val timer = Timer("Giving the Beacon Manager time to bind", false)
            val registerRegions = DelayedRegistrationTask(beaconRegions)
            // If the bind has not finished after 5000 ms, registerRegionFromRule logs and skips
            // each region; regions already monitored are skipped as well.
            timer.schedule(registerRegions, 5000)
            result.success(null)
        } else if (call.method == "registerGeofences") {
            // Parse the arguments and register the regions
            val geoRegions = call.arguments() as ArrayList<*>

            // The first argument element holds the list of rule maps.
            val iterator = (geoRegions[0] as List<HashMap<String, Any>>).iterator()
            while (iterator.hasNext()) {
                val rule = iterator.next()
                PresenceGeofenceManager.registerGeofenceFromRule(rule)
            }

            PresenceGeofenceManager.startGeofencing()
            result.success(null)
        } else if (call.method == "stopBeacons") {
            PresenceBeaconManager.stopBeaconScanning()
            result.success(null)
        } else if (call.method == "stopGeofencing") {
            PresenceGeofenceManager.stopGeofencing()
            result.success(null)
        } else if (call.method == "moveToForeground") {
            PresenceBeaconManager.moveToForeground()
            result.success(null)
        } else if (call.method == "moveToBackground") {
            PresenceBeaconManager.moveToBackground()
            result.success(null)
        } else if (call.method == "isScanningBeacons") {
            // The answer is the string "true" or "false", not a boolean.
            result.success(PresenceBeaconManager.isBoundToService().toString())
        } else if (call.method == "isGeofencing") {
            result.success(PresenceGeofenceManager.isGeofencing.toString())
        } else {
            result.notImplemented()
        }
    }

    // Registers the beacon regions from the first entry of the call arguments
    class DelayedRegistrationTask(private val list: ArrayList<*>) : TimerTask() {
        override fun run() {
            // Each rule needs id, uuid, major and minor; a bad uuid or a non-integer major or
            // minor throws on the timer thread, and the rules after it are not registered.
            val iterator = (list[0] as List<HashMap<String, Any>>).iterator()
            while (iterator.hasNext()) {
                val rule = iterator.next()
                PresenceBeaconManager.registerRegionFromRule(rule)
            }
        }
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        // This restores both the activity and ContextHolder, as onAttachedToActivity does.
        activity = binding.activity

        // Beacon manager needs application context
        ContextHolder.applicationContext = binding.activity.applicationContext
    }
}
