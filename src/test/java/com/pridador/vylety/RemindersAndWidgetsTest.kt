/*
 * Tests reminder alarms, the boot-time restore, the two home-screen widgets and the widget
 * configuration screen. The reminder tests build trip bundles by hand and pass them to
 * TripNotificationManager. They then check Robolectric's AlarmManager and the JSON list kept in
 * the "vylety_scheduled_alarms" preferences, and idling the main looper delivers the broadcasts
 * they send. The widget tests draw a widget with placeWidget and read its texts, or tap a text to
 * get the intent it would start. configure runs WidgetConfigActivity for a result, and WidgetPrefs
 * shows what it stored.
 */
package com.pridador.vylety

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.Instrumentation
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pridador.vylety.data.model.ItineraryActivity
import com.pridador.vylety.data.model.ItineraryDay
import com.pridador.vylety.data.model.NotificationSettings
import com.pridador.vylety.data.model.TripBundleResponse
import com.pridador.vylety.data.model.TripDetail
import com.pridador.vylety.data.remote.ApiClient
import com.pridador.vylety.notifications.ScheduledAlarmItem
import com.pridador.vylety.notifications.TripNotificationManager
import com.pridador.vylety.testing.StubServerRule
import com.pridador.vylety.testing.placeWidget
import com.pridador.vylety.testing.signIn
import com.pridador.vylety.testing.tapWidget
import com.pridador.vylety.testing.tripDay
import com.pridador.vylety.testing.waitForText
import com.pridador.vylety.testing.widgetTexts
import com.pridador.vylety.widget.BillingWidgetReceiver
import com.pridador.vylety.widget.ItineraryWidgetReceiver
import com.pridador.vylety.widget.WidgetConfigActivity
import com.pridador.vylety.widget.WidgetPrefs
import java.time.LocalDate
import kotlinx.serialization.builtins.ListSerializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Reminders, the two widgets and the widget configuration. */
@RunWith(AndroidJUnit4::class)
class RemindersAndWidgetsTest {
    @get:Rule(order = 0)
    val server = StubServerRule()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    /**
     * These are getters, so each use reads the current shadow and preferences.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val alarmManager get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val prefs get() = app.getSharedPreferences("vylety_scheduled_alarms", Context.MODE_PRIVATE)
    /**
     * Decodes the stored list with the app's own Json and the item serializer. A missing key reads
     * as "[]", which is an empty list.
     */
    private fun storedAlarms() = ApiClient.json.decodeFromString(ListSerializer(ScheduledAlarmItem.serializer()), prefs.getString("alarms_json", "[]")!!)

    @Test
    fun firedAlarmShowsItsNotificationAndLeavesTheStoredList() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val today = LocalDate.now().toString()
        // The one activity starts two hours from now, so a 30-minute reminder before it still lies
        // in the future.
        val bundle = TripBundleResponse(
            trip = TripDetail(idCesty = 77, destinacion = "Brno", datumOd = today, datumDo = today),
            itinerary = listOf(ItineraryDay(today, activities = listOf(ItineraryActivity(
                activityId = 5, description = "Prohlídka hradu", startTime = "10:00:00",
                startTimestampMs = System.currentTimeMillis() + 2 * 3_600_000L,
            )))),
        )
        TripNotificationManager.syncScheduledNotifications(app, bundle, NotificationSettings(notifyEvent = true, notifyEventInterval = 30))
        // single() fails unless exactly one alarm was scheduled, and the stored list must hold
        // that one item too.
        val alarm = alarmManager.scheduledAlarms.single()
        assertEquals(1, storedAlarms().size)

        // Sends the alarm's PendingIntent as AlarmManager would at the trigger time. Idling the
        // main looper then runs the receiver.
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()

        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Nadcházející aktivita", shown.extras.getString(Notification.EXTRA_TITLE))
        // The start time is shown without seconds, followed by the description and, on a second
        // line, the interval.
        assertEquals("10:00 – Prohlídka hradu\nUpozornění: 30 minut předem", shown.extras.getString(Notification.EXTRA_TEXT))
        // A fired alarm is dropped from the stored list.
        assertEquals(emptyList<ScheduledAlarmItem>(), storedAlarms())
    }

    @Test
    fun activitiesWhoseIdsEndAlikeGetAnAlarmEach() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val today = LocalDate.now().toString()
        val start = System.currentTimeMillis() + 2 * 3_600_000L
        // Ids 5 and 1005 end in the same digits. Each activity must keep its own alarm, so two are
        // expected rather than one replacing the other.
        val bundle = TripBundleResponse(
            trip = TripDetail(idCesty = 77, destinacion = "Brno", datumOd = today, datumDo = today),
            itinerary = listOf(ItineraryDay(today, activities = listOf(
                ItineraryActivity(activityId = 5, description = "Prohlídka hradu", startTimestampMs = start),
                ItineraryActivity(activityId = 1005, description = "Oběd", startTimestampMs = start + 3_600_000L),
            ))),
        )
        // The interval is left at the settings' default.
        TripNotificationManager.syncScheduledNotifications(app, bundle, NotificationSettings(notifyEvent = true))
        assertEquals(2, alarmManager.scheduledAlarms.size)
    }

    @Test
    fun bootReregistersFutureAlarmsAndDropsPastOnes() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val now = System.currentTimeMillis()
        // One item lies an hour ahead and a copy lies an hour behind. commit writes synchronously,
        // so the list is in place before the broadcast.
        val future = ScheduledAlarmItem(tripId = 10, type = "event", notificationId = 1, triggerAtMs = now + 3_600_000, title = "Později", body = "b")
        val past = future.copy(notificationId = 2, triggerAtMs = now - 3_600_000, title = "Dříve")
        prefs.edit().putString("alarms_json", ApiClient.json.encodeToString(ListSerializer(ScheduledAlarmItem.serializer()), listOf(future, past))).commit()

        // A boot broadcast, delivered when the main looper is idled below.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf(future.triggerAtMs), alarmManager.scheduledAlarms.map { it.triggerAtTime })
        // Only the future alarm is registered again, at its own trigger time. The past one leaves
        // the stored list.
        assertEquals(listOf(future), storedAlarms())
    }

    @Test
    fun widgetsDrawTheCachedBundleOfTheSelectedTrip() {
        // The first launch only signs in. The widgets are drawn after it closes, from what the app
        // stored.
        ActivityScenario.launch(MainActivity::class.java).use { rule.signIn() }
        val itinerary = widgetTexts(placeWidget(1, ItineraryWidgetReceiver())).joinToString(" | ")
        // The joined text is the failure message. The widget must start with the trip's name and
        // show tripDay(1) as day and month numbers followed by "Celý ›".
        assertTrue(itinerary, itinerary.startsWith("Dolomity | ") && "${tripDay(1).dayOfMonth}. ${tripDay(1).monthValue}. | Celý ›" in itinerary && "Lanovka na Sass Pordoi" in itinerary)
        val billing = widgetTexts(placeWidget(2, BillingWidgetReceiver())).joinToString(" | ")
        assertTrue(billing, "FINANCE A NÁKLADY" in billing && "Dálniční známka" in billing)
    }

    @Test
    fun widgetsShowTheirEmptyStatesWithoutData() {
        // Nobody is signed in and no activity was launched, so each widget shows its empty state.
        assertTrue("Přihlaste se v aplikaci Výlety." in widgetTexts(placeWidget(1, ItineraryWidgetReceiver())))
        assertTrue("Vyúčtování není pro aktivní cestu k dispozici." in widgetTexts(placeWidget(2, BillingWidgetReceiver())))
    }

    @Test
    fun itineraryWidgetTapOpensTheItinerary() {
        ActivityScenario.launch(MainActivity::class.java).use { rule.signIn() }
        // Tapping an activity in the widget yields an intent that opens MainActivity on the
        // itinerary.
        val intent = tapWidget(placeWidget(1, ItineraryWidgetReceiver()), "Lanovka na Sass Pordoi")!!
        ActivityScenario.launch<MainActivity>(intent).use {
            rule.waitForText(" • ${tripDay(1)}", substring = true)
        }
    }

    /**
     * A null alpha cancels the screen. Otherwise the slider is set to alpha, the option for all
     * widgets is chosen when forAll is set, and the screen is saved. scenario.result waits for the
     * activity to finish and is read before use closes the scenario.
     */
    private fun configure(widgetId: Int, alpha: Float?, forAll: Boolean = false): Instrumentation.ActivityResult {
        val intent = Intent(app, WidgetConfigActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        ActivityScenario.launchActivityForResult<WidgetConfigActivity>(intent).use { scenario ->
            if (alpha == null) {
                rule.onNodeWithText("Zrušit").performClick()
            } else {
                rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
                    .performSemanticsAction(SemanticsActions.SetProgress) { it(alpha) }
                if (forAll) rule.onNodeWithText("Použít pro všechny widgety").performClick()
                rule.onNodeWithText("Uložit").performClick()
            }
            return scenario.result
        }
    }

    @Test
    fun configurationSavesTheTransparencyForOneWidgetOrForAll() {
        val saved = configure(42, 0.4f)
        assertEquals(Activity.RESULT_OK, saved.resultCode)
        assertEquals(42, saved.resultData.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        assertEquals(0.4f, WidgetPrefs.getBackgroundAlpha(app, 42), 0.01f)
        // Widget 7 was never configured and reads 1. The 0.01 tolerance allows for the slider's
        // float value.
        assertEquals(1f, WidgetPrefs.getBackgroundAlpha(app, 7), 0.01f)

        configure(7, 0.6f, forAll = true)
        assertEquals(0.6f, WidgetPrefs.getBackgroundAlpha(app, 42), 0.01f)
        // Saving for all widgets overwrote the value of widget 42 as well.
        assertEquals(0.6f, WidgetPrefs.getBackgroundAlpha(app, 7), 0.01f)

        // Cancelling gives RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, configure(9, null).resultCode)
    }
}
