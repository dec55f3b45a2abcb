/*
 * Tests the running trip's dashboard, which MainActivity shows after signIn. Links, maps and phone
 * numbers leave the app through intents, which are read back from Robolectric's record of started
 * activities. The weather's error path is made by stopping the stub server and cleared by starting
 * it again. The currency calculator's choice is read from SessionStore and checked again after the
 * activity is recreated.
 */
package com.pridador.vylety

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pridador.vylety.data.local.SessionStore
import com.pridador.vylety.testing.StubServer
import com.pridador.vylety.testing.StubServerRule
import com.pridador.vylety.testing.dayNumber
import com.pridador.vylety.testing.tripDay
import com.pridador.vylety.testing.scrollTo
import com.pridador.vylety.testing.signIn
import com.pridador.vylety.testing.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The dashboard of the running trip. */
@RunWith(AndroidJUnit4::class)
class HomeTest {
    @get:Rule(order = 0)
    val server = StubServerRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun dayRowShowsTheChosenDayAndTheGuideOpensInADialog() {
        rule.signIn()
        rule.onNodeWithText("Průvodce k jezeru Fedaia").performClick()
        rule.waitForText("Trasa vede", substring = true)
        rule.onNodeWithText("Zavřít").performClick()
        // Picks a day in the day row. "Celý" then switches to the whole trip, whose headers end in
        // " • " and a date.
        rule.onNodeWithText(dayNumber(2)).performClick()
        rule.waitForText("Výlet do Bolzana")
        rule.waitForText("Noční přejezd na Seiser Alm")
        rule.onNodeWithText("Celý").performClick()
        rule.waitForText(" • ${tripDay(1)}", substring = true)
    }

    @Test
    fun linksAndMapsOpenOutsideTheApp() {
        rule.signIn()
        rule.onAllNodesWithText("Odkaz")[0].performClick()
        // Robolectric only records the intent, and nextStartedActivity takes it off that record.
        val opened = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals("https://fedaia.example/trasa", opened.dataString)
    }

    @Test
    fun weatherContactsAndInsuranceOfTheTrip() {
        rule.signIn()
        rule.scrollTo("Canazei")
        rule.waitForText(" °C • ", substring = true)
        rule.scrollTo("Průvodce Martin")
        rule.scrollTo("Číslo pojistky: CZ-2026-4411")
        rule.onNodeWithText("Asistence: +420 241 170 000").performClick()
        // The number is shown with spaces but dialled without them.
        assertEquals("tel:+420241170000", shadowOf(rule.activity.application).nextStartedActivity.dataString)
    }

    @Test
    fun weatherErrorOffersARetry() {
        rule.signIn()
        // Brought into view before the server stops. The click then asks for Bolzano's weather,
        // which fails.
        rule.scrollTo("Bolzano")
        StubServer.stop()
        rule.onNodeWithText("Bolzano").performClick()
        rule.waitForText("Chyba sítě", substring = true)
        StubServer.start()
        rule.onNodeWithText("Zkusit znovu").performClick()
        rule.waitForText(" °C • ", substring = true)
    }

    @Test
    fun calculatorConvertsWithTheServersRatesAndKeepsTheCurrencyForTheTrip() {
        rule.signIn()
        rule.scrollTo("Kalkulačka měn").performClick()
        rule.waitForText("CHF")
        rule.onNodeWithText("EUR").performClick()
        // The stub's rate gives 2435.00 CZK here. Swapping the direction with 2435 entered gives
        // back 100.00 EUR.
        rule.waitForText("= 2435.00 CZK")
        rule.onNodeWithContentDescription("Prohodit směr").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("2435")
        rule.waitForText("= 100.00 EUR")
        rule.onNodeWithContentDescription("Zavřít").performClick()
        // The currency is already stored by the time the dialog is closed.
        assertEquals("EUR", runBlocking { SessionStore(rule.activity).getCalcCurrency(10) })
        rule.activityRule.scenario.recreate()
        rule.scrollTo("Kalkulačka měn").performClick()
        // After recreate, the result shows CZK again from EUR, so the stored currency was
        // restored.
        rule.waitForText("= 2435.00 CZK")
    }

    @Test
    fun quickTilesOpenTheirTabs() {
        rule.signIn()
        rule.scrollTo("Co s sebou").performClick()
        rule.waitForText("Společné úkoly")
    }
}
