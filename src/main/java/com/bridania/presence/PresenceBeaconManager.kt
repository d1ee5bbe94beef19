package com.bridania.presence

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.RemoteException
import android.util.Log
import androidx.core.app.NotificationCompat
import java.util.UUID
import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.BeaconConsumer
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.BeaconParser
import org.altbeacon.beacon.Identifier
import org.altbeacon.beacon.MonitorNotifier
import org.altbeacon.beacon.Region
import org.altbeacon.beacon.powersave.BackgroundPowerSaver

/**
 * A single shared instance handles every beacon call. Its beaconManager is built from
 * PresencePlugin.context when the object is first used, so nothing here may be touched before
 * onAttachedToEngine has set that context.
 */
object PresenceBeaconManager : BeaconConsumer {
    // Shared beacon manager of the application

    @SuppressLint("StaticFieldLeak")
    private val beaconManager: BeaconManager = BeaconManager.getInstanceForApplication(PresencePlugin.context)

    private val TAG = PresenceBeaconManager::class.java.simpleName

    /**
     * Creates a notification for the foreground service
     */
    private fun buildNotification(): Notification {
        // The same id names both the channel and the builder's channel, so the notification is
        // posted to the channel created just below.
        val notificationId = "_beacons"

        // Creating the notification channel for the foreground service
        createNotificationChannel(
            context = getApplicationContext(),
            channelId = notificationId,
            channelName = "Presence is running",
            showBadge = true,
            enableVibration = false,
            importance = NotificationManager.IMPORTANCE_DEFAULT,
        )

        // ContextHolder.applicationContext is set when an activity attaches to the plugin. If it
        // is still null, this throws NullPointerException.
        val context = ContextHolder.applicationContext!!
        val sharedPref =
            context.getSharedPreferences(
                PresencePlugin.sharedPreferencesKey,
                Context.MODE_PRIVATE
            )

        // These values are written by initializePresence. Before that call they fall back to empty
        // strings.
        val notificationTitle = sharedPref.getString("notification_title", "")
        val notificationBody = sharedPref.getString("notification_body", "")
        val notificationIcon = sharedPref.getString("notification_icon", "")

        // The icon name must match a drawable in the app's own package. getIdentifier returns 0
        // when no such resource exists.
        return NotificationCompat.Builder(getApplicationContext(), notificationId)
            .setSmallIcon(
                PresencePlugin.context
                    .resources
                    .getIdentifier(
                        notificationIcon,
                        "drawable",
                        PresencePlugin.context.packageName
                    )
            )
            .setContentTitle(notificationTitle)
            .setContentText(notificationBody)
            .build()
    }

    /**
     * Creates the notification channel on Android O and above
     */
    private fun createNotificationChannel(
        context: Context,
        channelId: String,
        channelName: String,
        showBadge: Boolean,
        enableVibration: Boolean,
        importance: Int,
    ) {
        val notificationManager = context
            .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Notification channels exist only from Android O onwards. On older versions
        // NotificationCompat ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                channelName,
                importance
            ).apply {
                setShowBadge(showBadge)
                enableVibration(enableVibration)
            }

            // Calling this again with the same id does not create a duplicate channel, so it can
            // run on every build.
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Registers the region listener and the ranging callback once the beacon service is connected,
     * and monitors the regions still listed from before a mode change
     */
    override fun onBeaconServiceConnect() {
        beaconManager.addMonitorNotifier(BeaconRegionListener())
        beaconManager.addRangeNotifier { beacons, region ->
            onBeaconsRanged(beacons, region)
        }
        for (region in beaconManager.monitoredRegions) startRegionMonitoring(region)
    }

    /**
     * Binds the service to the provided connection instance
     * @param intent with extras if desired
     * @param conn callbacks for bind event handling
     * @param flags the type of bind event to be handled
     * @return boolean - true indicates binding was successful
     */
    override fun bindService(intent: Intent?, conn: ServiceConnection?, flags: Int): Boolean {
        // A null connection throws NullPointerException here instead of being passed on.
        return getApplicationContext().bindService(intent, conn!!, flags)
    }

    /**
     * Unbinds from the service connection instance provided in the bind event
     * Should only be called if the service is already bound.
     * @param serviceConnection
     */
    override fun unbindService(serviceConnection: ServiceConnection?) {
        Log.d(TAG, "UNBINDING SERVICE!")
        getApplicationContext().unbindService(serviceConnection!!)
    }

    /**
     * Convenient shorthand method for getting the context from this object
     */
    override fun getApplicationContext(): Context {
        return PresencePlugin.context
    }

    /**
     * Receives region state changes; currently does nothing
     */
    private fun updateRegionState(regionId: String, state: Boolean, distance: Int) {
    }

    /**
     * Hands the given region to the beacon manager
     */
    @Throws(RemoteException::class)
    private fun startRegionMonitoring(region: Region) {
        beaconManager.startMonitoringBeaconsInRegion(region)
    }

    /**
     * Matches the ranged beacons against the region, updates its state and stops ranging in it
     */
    private fun onBeaconsRanged(beacons: Collection<Beacon>, region: Region) {
        // An empty collection, or one with no matching beacon, leaves the region state untouched.
        if (beacons.isNotEmpty()) {
            for (b in beacons) {
                if (region.matchesBeacon(b)) {
                    Log.i(TAG, "Matched beacon with region: $b")
                    val matchedRegionId = region.uniqueId

                    updateRegionState(matchedRegionId, true, b.rssi)

                    // Any exception is printed and swallowed, so the ranging callback always
                    // returns normally.
                    try {
                        Log.i(TAG, "Stop ranging for beacons in region: ${region.uniqueId}")
                        beaconManager.stopRangingBeaconsInRegion(region)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    // Only the first matching beacon is handled
                    break
                }
            }
        }
    }

    /**
     * The rule needs the keys id, uuid, major and minor. Their values are used through toString,
     * so a missing key becomes "null". Only RemoteException is caught, so a bad value throws out
     * of this method. For example, uuid "null" makes UUID.fromString throw
     * IllegalArgumentException, and major 1.0 becomes "1.0" and makes parseInt throw
     * NumberFormatException. The id must also parse as an Int, because didEnterRegion parses the
     * region id with Integer.parseInt.
     */
    fun registerRegionFromRule(rule: HashMap<String, Any>) {
        val id = rule["id"].toString()
        val uuid = rule["uuid"].toString()
        val major = rule["major"].toString()
        val minor = rule["minor"].toString()

        val region = Region(
            id,
            Identifier.fromUuid(UUID.fromString(uuid)),
            Identifier.fromInt(Integer.parseInt(major)),
            Identifier.fromInt(Integer.parseInt(minor))
        )

        // A region already in the monitored set is skipped, so repeated registerBeacons calls do
        // not add it again.
        if (beaconManager.monitoredRegions.contains(region)) return
        // When not bound, the region is only logged and then dropped, not queued. This is why
        // registerBeacons delays registration.
        if (isBoundToService()) {
            try {
                startRegionMonitoring(region)
            } catch (e: RemoteException) {
                Log.e(TAG, "Error registering region")
                e.printStackTrace()
            }
        } else {
            Log.d(TAG, "NOT BOUND!")
        }
    }

    /**
     * Checks if the beacon manager is bound to any services, and if so if it is this service
     * @return {Boolean} true if this service is bound, false otherwise
     */
    fun isBoundToService(): Boolean {
        return beaconManager.isBound(this)
    }

    /**
     * Moves the beacon service to the foreground from the background
     * Calls {@code startBeaconScanning} with appropriate params
     */
    fun moveToForeground() {
        unbindForModeChange()
        startBeaconScanning(true)
    }

    /**
     * Moves the beacon service to the background from the foreground
     * Calls {@code startBeaconScanning} with appropriate params
     */
    fun moveToBackground() {
        unbindForModeChange()
        startBeaconScanning(false)
    }

    /**
     * Unbinds while scanning runs, so that startBeaconScanning applies the new mode. The regions
     * stay listed, and onBeaconServiceConnect adds the notifiers and monitors them again.
     */
    private fun unbindForModeChange() {
        if (isBoundToService()) {
            beaconManager.removeAllMonitorNotifiers()
            beaconManager.removeAllRangeNotifiers()
            beaconManager.unbind(this)
        }
    }

    /**
     * Starts beacon scanning with particular settings
     * If the service is already bound to beaconManager, that means it is already running
     * @param foreground determines if this service should run normally or in the foreground
     */
    fun startBeaconScanning(foreground: Boolean) {
        // The started flag is written before the bound check, so it becomes true even when
        // scanning was already running.
        val context = ContextHolder.applicationContext!!
        val prefs =
            context.getSharedPreferences(PresencePlugin.sharedPreferencesKey, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putBoolean("presence_started", true)
        editor.apply()

        // All settings, including the foreground choice, are applied only when not yet bound.
        // While bound, this only logs, so moveToForeground and moveToBackground unbind first.
        if (!isBoundToService()) {
            // Detect the iBeacon layout
            beaconManager.beaconParsers.clear()
            // With this layout, bytes 4-19, 20-21 and 22-23 become the three identifiers. That
            // matches the uuid, major and minor given to Region in registerRegionFromRule.
            beaconManager.beaconParsers
                .add(BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"))

            // Created only for the side effects of its constructor
            BackgroundPowerSaver(getApplicationContext())

            beaconManager.setForegroundScanPeriod(5100L)
            beaconManager.setForegroundBetweenScanPeriod(1000L)
            beaconManager.setBackgroundScanPeriod(5100L)
            beaconManager.setBackgroundBetweenScanPeriod(5000L)

            BeaconManager.setRegionExitPeriod(100L)

            beaconManager.setRegionStatePersistenceEnabled(false)
            beaconManager.setEnableScheduledScanJobs(false)

            if (foreground) {
                // buildNotification reads ContextHolder.applicationContext, so an activity must
                // have attached before foreground scanning starts.
                beaconManager.enableForegroundServiceScanning(buildNotification(), 753)
            } else {
                beaconManager.disableForegroundServiceScanning()
            }

            beaconManager.bind(this)
        } else {
            Log.d(TAG, "ALREADY BOUND!")
        }
    }

    /**
     * Stops all beacon regions from ranging and monitoring for status changes
     */
    @Throws(RemoteException::class)
    fun stopBeaconScanning() {
        Log.d(TAG, "Stopping PresenceBeaconManager.")

        // Update the flag in sharedPrefs to indicate we are no longer scanning for beacons
        val context = ContextHolder.applicationContext!!
        // The flag is cleared before teardown, so it reads false even if a later step throws.
        val prefs =
            context.getSharedPreferences(PresencePlugin.sharedPreferencesKey, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putBoolean("presence_started", false)
        editor.apply()

        // Clear the regions before unbinding
        for (region in beaconManager.monitoredRegions) {
            beaconManager.stopMonitoringBeaconsInRegion(region)
        }
        for (region in beaconManager.monitoredRegions) {
            beaconManager.stopRangingBeaconsInRegion(region)
        }

        beaconManager.removeAllMonitorNotifiers()
        beaconManager.removeAllRangeNotifiers()

        // Only unbind the PresenceBeaconManager if it is currently bound
        if (isBoundToService()) {
            // Unbinding is skipped when not bound, which keeps unbindService from being reached
            // without a prior bind.
            beaconManager.unbind(this)
        }

        if (!beaconManager.isAnyConsumerBound()) {
            beaconManager.disableForegroundServiceScanning()
        }
    }

    /**
     * Listener for region state changes that hands region entries to the background service
     */
    internal class BeaconRegionListener : MonitorNotifier {
        override fun didEnterRegion(region: Region) {
            Log.i(TAG, "Entered beacon region: ${region.uniqueId}")

            try {
                val regionId = region.uniqueId

                // Hand the entry event to the background service
                val intent = Intent(PresencePlugin.context, PresenceBackgroundService::class.java)
                // The region id is parsed as an Int here. A NumberFormatException is not caught,
                // because only RemoteException is.
                intent.putExtra("ACTION_RULE_TRIGGERED", Integer.parseInt(regionId))
                intent.putExtra("ACTION_IS_ENTRY", true)
                intent.setAction("RULE_HIT")

                PresenceBackgroundService.enqueueWork(PresencePlugin.context, intent)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }

        override fun didDetermineStateForRegion(state: Int, region: Region?) {
        }

        override fun didExitRegion(region: Region) {
            Log.i(TAG, "Exited beacon region: ${region.uniqueId}")

            val matchedRegionId = region.uniqueId
            updateRegionState(matchedRegionId, false, 0)

            try {
                Log.i(TAG, "Stop ranging for beacons in region: ${region.uniqueId}")
                beaconManager.stopRangingBeaconsInRegion(region)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
