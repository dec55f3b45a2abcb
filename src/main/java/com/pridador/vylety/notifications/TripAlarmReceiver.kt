/*
 * Turns a fired alarm broadcast into a notification built from the intent extras, then passes the
 * same id to removeFiredAlarm.
 */
package com.pridador.vylety.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class TripAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id    = intent.getIntExtra(EXTRA_ID, 1)
        // An absent id falls back to 1, but a missing title or body ends the call with nothing
        // shown or removed.
        val title = intent.getStringExtra(EXTRA_TITLE) ?: return
        val body  = intent.getStringExtra(EXTRA_BODY)  ?: return
        TripNotificationManager.showNotification(context, id, title, body)
        TripNotificationManager.removeFiredAlarm(context, id)
    }

    companion object {
        const val EXTRA_ID    = "alarm_notif_id"
        const val EXTRA_TITLE = "alarm_notif_title"
        const val EXTRA_BODY  = "alarm_notif_body"
    }
}
