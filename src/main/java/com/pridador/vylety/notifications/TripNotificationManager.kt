/*
 * Posts trip reminder notifications, either at once or later through AlarmManager broadcasts, and
 * keeps a JSON list of the alarms it has registered in SharedPreferences. The main path is
 * syncScheduledNotifications. It loads the stored list and cancels entries no longer wanted. It
 * then builds trip-start and per-activity alarms from the bundle, saves the kept and new entries
 * together, and only then registers the new ones. Each alarm is identified by its notification id,
 * which is also the PendingIntent request code. Scheduling the same id again replaces the pending
 * alarm rather than adding a second one.
 */
package com.pridador.vylety.notifications

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.pridador.vylety.R
import com.pridador.vylety.data.model.NotificationSettings
import com.pridador.vylety.data.model.TripBundleResponse
import com.pridador.vylety.data.remote.ApiClient
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.serialization.builtins.ListSerializer

/**
 * Shows local notifications and schedules trip / activity reminders with AlarmManager.
 *
 * Scheduled alarms are persisted in SharedPreferences so they can be cancelled or
 * re-registered later. When an alarm fires, TripAlarmReceiver receives the broadcast
 * carrying the notification id, title and body.
 */
object TripNotificationManager {

    /**
     * Used both to look up an existing channel and to build every notification here; a new value
     * would create a second channel next to the old one.
     */
    const val CHANNEL_ID = "vylety_reminders"
    private const val CHANNEL_NAME = "Připomínky cest a itineráře"
    private const val CHANNEL_DESC = "Upozornění před začátkem cesty, na aktivity v itineráři a výstrahy"
    /**
     * The whole alarm list lives under this one key as a single JSON string, always read and
     * written as a unit.
     */
    private const val PREFS_NAME = "vylety_scheduled_alarms"
    private const val KEY_ALARMS_JSON = "alarms_json"

    // ── Permission / capability checks ──────────────────────────────────────

    fun hasNotificationPermission(context: Context): Boolean {
        // A user block on the app's notifications gives false at any API level; only Android 13
        // and later also need the runtime POST_NOTIFICATIONS grant, because older versions have no
        // such permission.
        val nmc = NotificationManagerCompat.from(context)
        if (!nmc.areNotificationsEnabled()) return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS,
            ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        }
        return true
    }

    fun canScheduleExactAlarms(context: Context): Boolean {
        // Before Android 12 exact alarms need no special access; a missing AlarmManager service
        // reports false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        val am = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return false
        return am.canScheduleExactAlarms()
    }

    // ── Channel ──────────────────────────────────────────────────────────────

    fun ensureChannel(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        // An existing channel is left as it is, so the importance and vibration set below take
        // effect only when the channel is first created.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH).apply {
            description = CHANNEL_DESC
            enableVibration(true)
        }
        nm.createNotificationChannel(channel)
    }

    // ── Show notification immediately ──

    fun showNotification(context: Context, notificationId: Int, title: String, body: String): Boolean {
        if (!hasNotificationPermission(context)) return false
        ensureChannel(context)

        // Tapping opens the app's launcher activity; if the package has no launch intent, the
        // notification is posted without a content intent.
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?.apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP }
        val pending = launchIntent?.let {
            PendingIntent.getActivity(
                context,
                notificationId,
                it,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(0xFF2563EB.toInt())
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .apply { pending?.let { setContentIntent(it) } }
            .build()

        // Any exception thrown by notify becomes a false result instead of propagating to the
        // caller.
        return runCatching {
            NotificationManagerCompat.from(context).notify(notificationId, notification)
            true
        }.getOrDefault(false)
    }

    /**
     * Because the id is fixed, a repeated test replaces the previous test notification instead of
     * stacking.
     */
    fun sendTestNotification(context: Context): Boolean =
        showNotification(
            context,
            notificationId = 999_999,
            title = "Výlety – Testovací notifikace",
            body = "Notifikace v Android aplikaci jsou správně nastavené a fungují.",
        )

    // ── AlarmManager scheduling ──

    /**
     * Cancels ALL previously scheduled trip alarms and clears the stored list.
     */
    fun cancelAllScheduled(context: Context) {
        // Only alarms in the stored list are cancelled, because cancelAlarm needs each one's
        // notification id to find its PendingIntent.
        loadStoredAlarms(context).forEach { alarm -> cancelAlarm(context, alarm.notificationId) }
        saveStoredAlarms(context, emptyList())
    }

    /**
     * Re-registers the stored alarms that are still in the future and drops the rest.
     */
    fun rescheduleStoredAlarms(context: Context) {
        // Without permission it returns early, leaving both the stored list and any registered
        // alarms untouched.
        if (!hasNotificationPermission(context)) return
        val now = System.currentTimeMillis()
        // For example, with entries at 10:00 and 12:00 and now at 11:00, only the 12:00 entry is
        // kept and registered again.
        val alarms = loadStoredAlarms(context).filter { it.triggerAtMs > now }
        saveStoredAlarms(context, alarms)
        ensureChannel(context)
        alarms.forEach { scheduleAlarm(context, it) }
    }

    /**
     * 1. Cancels stored alarms that are already past, belong to a disabled type or to the selected trip.
     * 2. Schedules new alarms for the selected trip's start and each upcoming activity.
     *
     * @param bundle  Currently loaded trip data, or null if no trip is selected.
     * @param settings User's notification preferences.
     */
    fun syncScheduledNotifications(
        context: Context,
        bundle: TripBundleResponse?,
        settings: NotificationSettings,
    ) {
        // Losing permission clears every stored alarm, so no reminder is left waiting for a post
        // that would be refused.
        if (!hasNotificationPermission(context)) {
            cancelAllScheduled(context)
            return
        }

        val now = System.currentTimeMillis()
        val storedAlarms = loadStoredAlarms(context)
        val kept = mutableListOf<ScheduledAlarmItem>()

        // Alarms of the selected trip are always cancelled and rebuilt from the bundle, so edited
        // dates or activities replace the old reminders. Other trips' alarms stay unless they have
        // passed or their type is disabled.
        val selectedTripId = bundle?.trip?.idCesty

        // Partition stored alarms: keep those still in the future, of an enabled type and not for the selected trip.
        for (alarm in storedAlarms) {
            // Types other than "trip" and "event" are never treated as disabled.
            val alarmFromDisabledType = when (alarm.type) {
                "trip" -> !settings.notifyTrip
                "event" -> !settings.notifyEvent
                else -> false
            }
            val alarmForSelectedTrip = selectedTripId != null && alarm.tripId == selectedTripId
            val alarmAlreadyPassed = alarm.triggerAtMs <= now

            if (alarmFromDisabledType || alarmForSelectedTrip || alarmAlreadyPassed) {
                cancelAlarm(context, alarm.notificationId)
            } else {
                kept += alarm
            }
        }

        // Build new alarms for the selected trip
        val newAlarms = mutableListOf<ScheduledAlarmItem>()
        val activeTrip = bundle?.trip

        if (bundle != null && activeTrip != null && (settings.notifyTrip || settings.notifyEvent)) {
            ensureChannel(context)

            // ── Trip-start reminder ──────────────────────────────────────────
            if (settings.notifyTrip) {
                val allActivities = bundle.itinerary.flatMap { it.activities }
                // Takes the first qualifying activity in itinerary order, without sorting by time,
                // skipping continuations and activities with no timestamp.
                val firstActivity = allActivities
                    .firstOrNull { !it.isContinuation && it.startTimestampMs > 0L }

                // If datumOd cannot be parsed as an ISO date, the result is 0L, which the check
                // below treats as having no start time.
                val tripStartMs = firstActivity?.startTimestampMs
                    ?: runCatching {
                        // Fallback: 8:00 on the trip's start date in Europe/Prague timezone
                        LocalDate.parse(activeTrip.datumOd)
                            .atTime(8, 0)
                            .atZone(ZoneId.of("Europe/Prague"))
                            .toInstant()
                            .toEpochMilli()
                    }.getOrDefault(0L)

                // For example, a start at 09:00 with notifyTripInterval 60 triggers at 08:00; a
                // negative interval counts as 0, so the reminder then fires at the start itself.
                val triggerMs = tripStartMs - settings.notifyTripInterval.coerceAtLeast(0) * 60_000L
                // Rejects a failed start lookup (0L) and reminders whose trigger time has already
                // passed.
                if (tripStartMs > 0L && triggerMs > now) {
                    // take(5) keeps the first five characters, so "09:30:00" becomes "09:30".
                    val startTime = firstActivity?.startTime?.take(5)
                    val body = if (!startTime.isNullOrBlank())
                        "Už brzy vyrážíme! První aktivita začíná v $startTime."
                    else
                        "Už brzy začíná cesta do destinace ${activeTrip.destinacion}."

                    // The id is the trip id plus 10_000, so trip 42 gets 10_042 on every sync.
                    // Registering it again replaces the earlier alarm.
                    newAlarms += ScheduledAlarmItem(
                        tripId = activeTrip.idCesty,
                        type = "trip",
                        notificationId = activeTrip.idCesty + 10_000,
                        triggerAtMs = triggerMs,
                        title = "Začíná výlet: ${activeTrip.destinacion}",
                        body = body,
                    )
                }
            }

            // ── Per-activity reminders ───────────────────────────────────────
            if (settings.notifyEvent) {
                // Converts minutes to milliseconds, so 15 gives 900_000 ms.
                val offsetMs = settings.notifyEventInterval.coerceAtLeast(0) * 60_000L
                val intervalLabel = formatLeadLabel(settings.notifyEventInterval)
                // Unlike the trip reminder, activities are sorted by timestamp here, so the cap
                // below keeps the earliest upcoming ones.
                val activities = bundle.itinerary.flatMap { it.activities }
                    .filter { !it.isContinuation && it.startTimestampMs > 0L }
                    .sortedBy { it.startTimestampMs }

                // Cap per-activity alarms at 50 to avoid unbounded scheduling
                var scheduledCount = 0
                // idx counts every activity in the sorted list, including those skipped as past,
                // so it is not the count of scheduled alarms.
                for ((idx, activity) in activities.withIndex()) {
                    if (scheduledCount >= 50) break
                    val triggerMs = activity.startTimestampMs - offsetMs
                    // Past triggers are skipped without counting toward the cap of 50.
                    if (triggerMs <= now) continue

                    val startTime = activity.startTime?.take(5).orEmpty()
                    val destSuffix = activity.destination
                        ?.takeIf { it.isNotBlank() }
                        ?.let { " ($it)" }
                        .orEmpty()
                    val timePrefix = if (startTime.isNotBlank()) "$startTime – " else ""
                    // For example, start "10:00", description "Muzeum" and destination "Praha"
                    // give "10:00 – Muzeum (Praha)" followed by a line with the lead label.
                    val body = "$timePrefix${activity.description}$destSuffix\nUpozornění: $intervalLabel"

                    // For example, trip 7 with idx 3 gets 7 * 1000 + 200_000 + 3 = 207_003.
                    newAlarms += ScheduledAlarmItem(
                        tripId = activeTrip.idCesty,
                        type = "event",
                        notificationId = activeTrip.idCesty * 1000 + 200_000 + idx,
                        triggerAtMs = triggerMs,
                        title = "Nadcházející aktivita",
                        body = body,
                    )
                    scheduledCount++
                }
            }
        }

        // The list is saved before registration, so it includes new alarms even if scheduleAlarm
        // fails silently. Kept alarms are not registered again here; they stay as AlarmManager
        // already holds them.
        saveStoredAlarms(context, kept + newAlarms)
        newAlarms.forEach { scheduleAlarm(context, it) }
    }

    // ── Internal helpers ─────────────────────────────────────────────────────

    @SuppressLint("ScheduleExactAlarm")
    private fun scheduleAlarm(context: Context, item: ScheduledAlarmItem) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val pending = buildAlarmPendingIntent(context, item.notificationId, item.title, item.body)
        // Without exact-alarm access the inexact call is used, which the system may deliver late.
        // Exceptions are swallowed, so an item can stay stored but unregistered.
        runCatching {
            if (canScheduleExactAlarms(context)) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, item.triggerAtMs, pending)
            } else {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, item.triggerAtMs, pending)
            }
        }
    }

    private fun cancelAlarm(context: Context, notificationId: Int) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        // PendingIntent matching ignores extras, so this plain intent with the same request code
        // finds the alarm built by buildAlarmPendingIntent. FLAG_NO_CREATE returns null when no
        // such alarm exists, and then there is nothing to cancel.
        val pending = PendingIntent.getBroadcast(
            context,
            notificationId,
            Intent(context, TripAlarmReceiver::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
        ) ?: return
        // Cancelling both the alarm and the PendingIntent makes a later FLAG_NO_CREATE lookup for
        // this id return null.
        am.cancel(pending)
        pending.cancel()
    }

    private fun buildAlarmPendingIntent(
        context: Context,
        notificationId: Int,
        title: String,
        body: String,
    ): PendingIntent {
        // The extras carry everything the receiver needs to post, so firing does not depend on the
        // stored list.
        val intent = Intent(context, TripAlarmReceiver::class.java).apply {
            putExtra(TripAlarmReceiver.EXTRA_ID, notificationId)
            putExtra(TripAlarmReceiver.EXTRA_TITLE, title)
            putExtra(TripAlarmReceiver.EXTRA_BODY, body)
        }
        // FLAG_UPDATE_CURRENT swaps in new extras on an existing PendingIntent with the same id,
        // so a rescheduled alarm shows the latest title and body.
        return PendingIntent.getBroadcast(
            context,
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    // ── Pending-alarm persistence ────────────────────────────────────────────

    private fun loadStoredAlarms(context: Context): List<ScheduledAlarmItem> {
        // A missing key gives an empty list, and so does JSON that fails to decode; callers then
        // see no stored alarms.
        val json = context
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_ALARMS_JSON, null) ?: return emptyList()
        return runCatching {
            ApiClient.json.decodeFromString(ListSerializer(ScheduledAlarmItem.serializer()), json)
        }.getOrDefault(emptyList())
    }

    private fun saveStoredAlarms(context: Context, alarms: List<ScheduledAlarmItem>) {
        // apply writes to disk in the background, but a load right after, in the same process,
        // already sees the new list.
        context
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_ALARMS_JSON, ApiClient.json.encodeToString(ListSerializer(ScheduledAlarmItem.serializer()), alarms))
            .apply()
    }

    /**
     * Removes a fired alarm from the stored list so it stays clean.
     */
    internal fun removeFiredAlarm(context: Context, notificationId: Int) {
        // Matches by notification id only; if no entry matches, the list is saved unchanged.
        saveStoredAlarms(context, loadStoredAlarms(context).filterNot { it.notificationId == notificationId })
    }

    // ── Label formatting ───

    private fun formatLeadLabel(minutes: Int): String = when (minutes) {
        // Czech wording: values 2 to 4 use "minuty" and other plain counts use "minut". Only the
        // listed hour and day values get hour or day wording, so 90 gives "90 minut předem".
        0 -> "ihned při začátku"
        1 -> "1 minuta předem"
        in 2..4 -> "$minutes minuty předem"
        60 -> "1 hodina předem"
        120 -> "2 hodiny předem"
        180 -> "3 hodiny předem"
        1440 -> "1 den předem"
        2880 -> "2 dny předem"
        else -> "$minutes minut předem"
    }
}
