/*
 * Robolectric Compose tests for the attractions tab, its list sorting, its map and lightbox, and
 * the attraction deep link, all run against a stub server. The server rule has the lower order, so
 * it wraps the Compose rule and is up for the whole test. Each test launches MainActivity itself,
 * signs in where it needs a session, and waits on visible texts from the stub server's data.
 */
package com.pridador.vylety

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pridador.vylety.testing.StubServerRule
import com.pridador.vylety.testing.allowRequestedPermissions
import com.pridador.vylety.testing.callMapBridge
import com.pridador.vylety.testing.gpsFixAt
import com.pridador.vylety.testing.openTab
import com.pridador.vylety.testing.scrollTo
import com.pridador.vylety.testing.signIn
import com.pridador.vylety.testing.waitForText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The attractions tab and the attraction deep link. */
@RunWith(AndroidJUnit4::class)
class AttractionsTest {
    @get:Rule(order = 0)
    val server = StubServerRule()

    /**
     * An empty rule attaches to whichever activity ActivityScenario launches.
     */
    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    /**
     * Waiting for the three-item count ensures the list has loaded before a test acts. The caller
     * closes the returned scenario with `use`.
     */
    private fun openTab(): ActivityScenario<MainActivity> {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.signIn()
        rule.openTab("Atrakce")
        rule.waitForText("Atrakce (3)")
        return scenario
    }

    /**
     * Sorting by each name's top bound gives the on-screen order from top to bottom.
     * fetchSemanticsNode fails if a name is missing or shown more than once.
     */
    private fun listOrder(): List<String> =
        listOf("Archeologické muzeum Bolzano", "Lago di Fedaia", "Sass Pordoi")
            .sortedBy { rule.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }

    @Test
    fun listSortsByNameAndByDistanceFromTheDevice() {
        openTab().use { scenario ->
            rule.onNodeWithText("Seznam").performClick()
            rule.waitForText("Sass Pordoi")
            // Without a location, the list is ordered alphabetically.
            assertEquals(listOf("Archeologické muzeum Bolzano", "Lago di Fedaia", "Sass Pordoi"), listOrder())
            rule.onNodeWithText("Podle vzdálenosti").performClick()
            // The fix is set before the permission is granted, so the first location the app gets
            // is this one.
            gpsFixAt(46.4880, 11.8120)
            rule.waitForText("Povolit přístup k poloze").performClick()
            scenario.onActivity(::allowRequestedPermissions)
            // A distance text appearing means the list has been re-sorted by distance, nearest to
            // the fix first.
            rule.waitForText("5.3 km")
            assertEquals(listOf("Sass Pordoi", "Lago di Fedaia", "Archeologické muzeum Bolzano"), listOrder())
        }
    }

    @Test
    fun mapMarkerOpensTheCatalogAndImagesOpenTheLightbox() {
        openTab().use { scenario ->
            scenario.onActivity { callMapBridge(it, "openAttraction", 201) }
            rule.waitForText("Přehradní jezero pod Marmoládou.")
            rule.waitForText("Vstup zdarma")
            // The images may be below the fold. Index 0 takes the first clickable match, the
            // thumbnail.
            rule.scrollTo(hasClickAction() and hasContentDescription("Lago di Fedaia"))
            rule.onAllNodes(hasClickAction() and hasContentDescription("Lago di Fedaia"))[0].performClick()
            // The counter shows the lightbox open on the first of two images, and "Další" moves to
            // the second.
            rule.waitForText("1 / 2")
            rule.onNodeWithContentDescription("Další").performClick()
            rule.waitForText("2 / 2")
        }
    }

    @Test
    fun dashboardOpensTheAttractionsDetail() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.signIn()
            // The text appears more than once on the dashboard, so the first match is tapped.
            rule.onAllNodesWithText("Atrakce")[0].performClick()
            rule.waitForText("Přehradní jezero pod Marmoládou.")
        }
    }

    /**
     * The host and port match the stub server. setClass sends the link to MainActivity without
     * intent resolution.
     */
    private fun link(id: Int) = Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:8765/public_web/attractions.php?id=$id"))
        .setClass(app, MainActivity::class.java)

    @Test
    fun deepLinkOpensInTheTripSwitchingTripsWhenNeeded() {
        // Signs in once and closes. The later launches rely on that session persisting.
        ActivityScenario.launch(MainActivity::class.java).use { rule.signIn() }
        ActivityScenario.launch<MainActivity>(link(202)).use { rule.waitForText("Terasa Dolomit ve výšce 2 950 m.") }
        // Attraction 211 belongs to another trip. The overview then shows that trip's content,
        // which proves the app switched trips.
        ActivityScenario.launch<MainActivity>(link(211)).use {
            rule.waitForText("Nejvyšší hora Česka.")
            rule.onNodeWithText("Přehled").performClick()
            rule.waitForText("Výstup na Sněžku")
        }
    }

    @Test
    fun deepLinkWithoutSessionShowsTheAttractionAloneOrItsError() {
        // With no session, the attraction opens on its own, and closing it leads to the sign-in
        // screen.
        ActivityScenario.launch<MainActivity>(link(221)).use {
            rule.waitForText("Letní sídlo Habsburků.")
            rule.onNodeWithText("Zavřít").performClick()
            rule.waitForText("Přihlásit se přes Google")
        }
        // An id the server does not know shows the not-found error.
        ActivityScenario.launch<MainActivity>(link(999)).use { rule.waitForText("Atrakce nebyla nalezena.") }
    }
}
