/*
 * Tests the profile tab and the app update. Each test launches MainActivity itself, as the compose
 * rule launches nothing, and some launch it twice to prove a setting survives a restart. Reminders
 * are checked both in Robolectric's AlarmManager and in the JSON list kept under "alarms_json" in
 * the "vylety_scheduled_alarms" preferences. Notifications are allowed before each test. Setting
 * changes go through the stub server, so stopping it makes a change fail and be reverted.
 */
package com.pridador.vylety

import android.Manifest
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pridador.vylety.data.local.DocumentDownloadPolicy
import com.pridador.vylety.data.local.SessionStore
import com.pridador.vylety.testing.StubServer
import com.pridador.vylety.testing.StubServerRule
import com.pridador.vylety.testing.eventually
import com.pridador.vylety.testing.openTab
import com.pridador.vylety.testing.scrollTo
import com.pridador.vylety.testing.signIn
import com.pridador.vylety.testing.waitForText
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The profile and the app update. */
@RunWith(AndroidJUnit4::class)
class ProfileTest {
    @get:Rule(order = 0)
    val server = StubServerRule()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A getter, so each read queries the alarms again and polling sees new ones.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms

    /**
     * The raw JSON text, in which the tests look for reminder texts. A missing list reads as an
     * empty string.
     */
    private fun storedAlarms() = app.getSharedPreferences("vylety_scheduled_alarms", Context.MODE_PRIVATE).getString("alarms_json", "").orEmpty()

    /** A chip of the interval row of the activities' reminders. */
    private fun eventInterval(label: String) = rule.onNode(eventChip(label))

    /**
     * The label alone could match a chip of another reminder row. Requiring a sibling "Aktivity v
     * itineráři" next to the chip's parent keeps the match to the activities' row.
     */
    private fun eventChip(label: String) = hasText(label) and hasParent(hasAnySibling(hasText("Aktivity v itineráři")))

    /**
     * Runs before every test so the app is allowed to post notifications.
     */
    @Before
    fun allowNotifications() = shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    private fun openProfile() {
        rule.signIn()
        rule.openTab("Profil")
        rule.waitForText("jana.novakova@example.com")
        // The server's settings are in: the activities' reminders are on, 30 minutes ahead.
        rule.waitUntil(10_000) { rule.onAllNodes(eventChip("30 min")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun settingIsSavedAndTheRemindersRescheduled() {
        ActivityScenario.launch(MainActivity::class.java).use {
            openProfile()
            // The reminders exist once the server's settings are applied, before any change is
            // made.
            rule.eventually { alarms.isNotEmpty() }
            assertTrue(storedAlarms().contains("30 minut předem"))
            eventInterval("1 h").performClick()
            rule.eventually { storedAlarms().contains("1 hodina předem") }
            // The old 30-minute reminders are replaced, not kept beside the new ones.
            assertFalse(storedAlarms().contains("30 minut předem"))
        }
        // This launch has no signIn, so the kept session opens the dashboard. The stored reminder
        // text must still be the 1-hour one.
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("Túra k jezeru Fedaia")
            rule.openTab("Profil")
            rule.waitForText("Aktivity v itineráři")
            rule.eventually { storedAlarms().contains("1 hodina předem") }
        }
    }

    @Test
    fun refusedSettingIsRevertedWithItsMessage() {
        ActivityScenario.launch(MainActivity::class.java).use {
            openProfile()
            StubServer.stop()
            eventInterval("1 h").performClick()
            rule.waitForText("Chyba sítě", substring = true)
            // The chip returns to its previous value once the request fails.
            eventInterval("30 min").assertIsSelected()
        }
    }

    @Test
    fun fontScaleAndPolicyAreKeptAcrossRestarts() {
        ActivityScenario.launch(MainActivity::class.java).use {
            openProfile()
            rule.scrollTo("Velikost písma")
            // The slider is set through its SetProgress action, which takes the value directly;
            // 1.2 shows as 120 %.
            rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
                .performSemanticsAction(SemanticsActions.SetProgress) { it(1.2f) }
            rule.waitForText("120 %")
            rule.scrollTo("Nestahovat automaticky")
            rule.onNodeWithText("Pouze Wi-Fi").performClick()
            // Polls the store until the choice is saved, so the restart below reads it.
            rule.eventually { runBlocking { SessionStore(app).getDocDownloadPolicy() } == DocumentDownloadPolicy.WIFI_ONLY }
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("Túra k jezeru Fedaia")
            rule.openTab("Profil")
            rule.scrollTo("120 %")
            rule.scrollTo("Nestahovat automaticky")
            // After the restart, both the font scale and the policy are shown as chosen.
            rule.onNode(isSelectable() and hasText("Pouze Wi-Fi")).assertIsSelected()
        }
    }

    @Test
    fun testNotificationsLocalAndFromTheServer() {
        ActivityScenario.launch(MainActivity::class.java).use {
            openProfile()
            rule.scrollTo("Testovací notifikace").performClick()
            rule.waitForText("Testovací notifikace odeslána.")
            val shown = shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications
            // single() fails unless exactly one notification was posted.
            assertEquals("Výlety – Testovací notifikace", shown.single().extras.getString("android.title"))
            rule.onNodeWithText("Push ze serveru").performClick()
            rule.waitForText("Server odeslal testovací push.")
        }
    }

    @Test
    fun calendarLinkOpensTheTravellersCalendar() {
        ActivityScenario.launch(MainActivity::class.java).use {
            openProfile()
            rule.scrollTo("Otevřít").performClick()
            // Robolectric records the view intent instead of opening a calendar.
            val view = shadowOf(app as android.app.Application).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, view.action)
            // The link that the profile shows under its calendar section.
            rule.onNode(hasText(view.dataString!!) and hasAnySibling(hasText("Kalendář"))).assertExists()
        }
    }

    @Test
    fun logoutClearsTheSessionCacheAndReminders() {
        ActivityScenario.launch(MainActivity::class.java).use {
            openProfile()
            // Waits for alarms first, so their absence after logout shows that logout removed
            // them.
            rule.eventually(20_000) { alarms.isNotEmpty() }
            rule.scrollTo("Odhlásit se").performClick()
            rule.waitForText("Přihlásit se přes Google")
            assertNull(runBlocking { SessionStore(app).getSession() })
            assertFalse(File(app.filesDir, "cache_trips.json").exists())
            assertTrue(alarms.isEmpty())
            // The stored list is rewritten as an empty JSON array, not deleted.
            assertEquals("[]", storedAlarms())
        }
    }

    @Test
    fun updateDownloadsTheServersApkAndHandsItToTheInstaller() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // No sign-in is needed for the update offer.
            rule.waitForText("Dostupná aktualizace 1.5")
            rule.onNodeWithText("Stáhnout").performClick()
            rule.waitForText("Nainstalovat").performClick()
            val install = shadowOf(app as android.app.Application).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, install.action)
            assertEquals("application/vnd.android.package-archive", install.type)
            // Reads the APK through the URI that the installer intent carries.
            val apk = app.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() }
            // The file is fetched straight from the server's files path, built by dropping
            // "api/v1/" from the API base, and it must match byte for byte.
            assertEquals(URL(BuildConfig.API_BASE_URL.removeSuffix("api/v1/") + "files/apk/vylety-6.apk").readBytes().toList(), apk.toList())
        }
    }
}
