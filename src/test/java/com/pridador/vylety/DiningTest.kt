/*
 * Tests the dining tab: the list of spots with their kind and meal, a spot's detail and the way
 * back, a map marker handled through the map's bridge, and the dashboard's dinner entry leading to
 * its spot. The compose rule launches MainActivity with the stub server already up. The text
 * "Rifugio Fuciade" marks a loaded list.
 */
package com.pridador.vylety

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pridador.vylety.testing.StubServerRule
import com.pridador.vylety.testing.callMapBridge
import com.pridador.vylety.testing.dayNumber
import com.pridador.vylety.testing.openTab
import com.pridador.vylety.testing.signIn
import com.pridador.vylety.testing.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The dining tab. */
@RunWith(AndroidJUnit4::class)
class DiningTest {
    @get:Rule(order = 0)
    val server = StubServerRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private fun openTab() {
        rule.signIn()
        rule.openTab("Stravování")
        rule.waitForText("Rifugio Fuciade")
    }

    @Test
    fun spotsListedAndASpotsDetail() {
        openTab()
        rule.waitForText("Restaurace • Večeře")
        rule.onNodeWithText("Ristorante El Paradis").performClick()
        rule.waitForText("Ladinská kuchyně.")
        rule.waitForText("Rezervace nutná.")
        rule.onNodeWithText("Zpět").performClick()
        rule.waitForText("Horská chata • Oběd")
    }

    @Test
    fun mapMarkerOpensItsSpot() {
        openTab()
        // Calls the bridge's openSpot the way a marker tap would, on the main thread through
        // onActivity.
        rule.activityRule.scenario.onActivity { callMapBridge(it, "openSpot", 1) }
        rule.waitForText("Chata s výhledem na Marmoládu.")
    }

    @Test
    fun dinnerOnTheDashboardOpensItsSpot() {
        rule.signIn()
        rule.onNodeWithText(dayNumber(0)).performClick()
        rule.waitForText("Večeře v Ristorante El Paradis")
        // Several nodes carry this text, and the first one is clicked.
        rule.onAllNodesWithText("Stravování")[0].performClick()
        rule.waitForText("Ladinská kuchyně.")
    }
}
