package com.pridador.vylety.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Re-registers the stored reminders after the device boots; alarms don't survive a reboot. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            TripNotificationManager.rescheduleStoredAlarms(context)
        }
    }
}
