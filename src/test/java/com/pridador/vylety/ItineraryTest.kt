/*
 * Tests the itinerary tab of the running trip, with MainActivity launched by the compose rule.
 * openItinerary waits for a day header ending in tripDay(1). The tests then jump through the day
 * strip and open the accommodation's dialog by a long press.
 */
package com.pridador.vylety

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pridador.vylety.testing.StubServerRule
import com.pridador.vylety.testing.dayNumber
import com.pridador.vylety.testing.tripDay
import com.pridador.vylety.testing.hasText
import com.pridador.vylety.testing.openTab
import com.pridador.vylety.testing.signIn
import com.pridador.vylety.testing.waitForText
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The itinerary of the running trip. */
@RunWith(AndroidJUnit4::class)
class ItineraryTest {
    @get:Rule(order = 0)
    val server = StubServerRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private fun openItinerary() {
        rule.signIn()
        rule.openTab("Itinerář")
        rule.waitForText(" • ${tripDay(1)}", substring = true)
    }

    @Test
    fun opensOnTodayAndTheStripScrollsToADay() {
        openItinerary()
        // hasText checks once without waiting, so the activity must already be on screen when the
        // tab opens.
        assertTrue(rule.hasText("Túra k jezeru Fedaia"))
        rule.onNodeWithText(dayNumber(3)).performClick()
        rule.waitForText("Oběd na chatě Rifugio Fuciade")
        // The night train of the day before arrives on this day.
        rule.waitForText("Příjezd: Noční přejezd na Seiser Alm")
    }

    @Test
    fun longPressOnTheAccommodationOpensItsDialog() {
        openItinerary()
        rule.onNodeWithText(dayNumber(0)).performClick()
        // The dialog opens on a long press. The address and board type show that it loaded the
        // accommodation.
        rule.waitForText("Ubytování v hotelu Alpenrose").performTouchInput { longClick() }
        rule.waitForText("Streda Dolomites 12, Canazei")
        rule.waitForText("Polopenze")
    }
}
