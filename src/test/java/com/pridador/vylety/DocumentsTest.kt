/*
 * Tests the documents tab, the document viewer and the offline cache of the trip's documents. Each
 * test launches MainActivity itself, since the compose rule launches nothing. The tests read two
 * counters: the "Offline" markers on screen and the finished files under trip_docs/trip_10. The
 * viewer test runs a second launch with the stub server stopped, so the document must come from
 * the cache. The policy tests expect a prefetch over Wi-Fi unless the stored policy is DISABLED.
 */
package com.pridador.vylety

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pridador.vylety.data.local.DocumentDownloadPolicy
import com.pridador.vylety.data.local.SessionStore
import com.pridador.vylety.testing.StubServer
import com.pridador.vylety.testing.StubServerRule
import com.pridador.vylety.testing.onWifi
import com.pridador.vylety.testing.openTab
import com.pridador.vylety.testing.scrollTo
import com.pridador.vylety.testing.signIn
import com.pridador.vylety.testing.waitForText
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Documents, their viewer, Downloads and the offline download policy. */
@RunWith(AndroidJUnit4::class)
class DocumentsTest {
    @get:Rule(order = 0)
    val server = StubServerRule()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Counts the nodes described as "Offline", one for each document the list marks as available
     * offline.
     */
    private fun offlineCount() = rule.onAllNodesWithContentDescription("Offline").fetchSemanticsNodes().size

    /**
     * Files that still end in .tmp are skipped, so an unfinished download is not counted. A
     * missing folder gives 0.
     */
    private fun cachedFiles() = File(app.filesDir, "trip_docs/trip_10").list()?.count { it.startsWith("doc_") && !it.endsWith(".tmp") } ?: 0

    private fun openTab() {
        rule.signIn()
        rule.openTab("Dokumenty")
        rule.waitForText("Program zájezdu")
    }

    @Test
    fun categoriesOfTheTrip() {
        ActivityScenario.launch(MainActivity::class.java).use {
            openTab()
            // scrollTo fails on any label it cannot reach, so each one must be shown.
            listOf("Osobní", "Jízdenka", "Cesta", "Mapa oblasti", "Ubytování", "Voucher hotelu", "Pojištění", "Pojistné podmínky")
                .forEach { rule.scrollTo(it) }
        }
    }

    @Test
    fun documentOpensDownloadedThenFromTheCacheAndSavesToDownloads() {
        ActivityScenario.launch(MainActivity::class.java).use {
            openTab()
            // Nothing is cached before the first document is opened.
            assertEquals(0, offlineCount())
            rule.onNodeWithText("Voucher hotelu").performClick()
            rule.waitForText("1 / 1")
            // The enlarged page stays below the viewer's controls.
            repeat(2) { rule.onNodeWithContentDescription("Přiblížit").performClick() }
            assertTrue(rule.onNodeWithContentDescription("Strana 1").fetchSemanticsNode().boundsInRoot.top >= rule.onNodeWithText("1 / 1").fetchSemanticsNode().boundsInRoot.bottom)
            rule.onNodeWithText("Uložit do Stažených souborů").performClick()
            rule.waitForText("Uloženo do Stažených souborů: voucher.pdf")
            rule.onNodeWithContentDescription("Zpět").performClick()
            rule.waitForText("Program zájezdu")
            // Opening the voucher left it in the cache.
            assertEquals(1, offlineCount())
        }
        // With the server down, the second launch can only show the voucher from the cache. The
        // kept session leads straight to the dashboard.
        StubServer.stop()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("Túra k jezeru Fedaia")
            rule.openTab("Dokumenty")
            rule.waitForText("Voucher hotelu").performClick()
            rule.waitForText("1 / 1")
            rule.onNodeWithText("Uložit do Stažených souborů").performClick()
            rule.waitForText("Uloženo do Stažených souborů: voucher.pdf")
        }
    }

    @Test
    fun prefetchCachesTheTripsDocumentsUnlessDisabled() {
        // Prefetch is expected on Wi-Fi, so the test sets that up before launch.
        onWifi()
        ActivityScenario.launch(MainActivity::class.java).use {
            openTab()
            rule.waitUntil(10_000) { cachedFiles() == 5 }
            rule.waitForText("Program zájezdu")
            assertEquals(4, offlineCount())
        }
    }

    @Test
    fun disabledPolicyDownloadsNothing() {
        onWifi()
        // Saved before launch so the app starts with this policy.
        runBlocking { SessionStore(app).saveDocDownloadPolicy(DocumentDownloadPolicy.DISABLED) }
        ActivityScenario.launch(MainActivity::class.java).use {
            openTab()
            // Gives a prefetch time to start before the counts are taken. Without this pause, the
            // zero counts would pass at once even if a download were pending.
            Thread.sleep(1000)
            rule.waitForIdle()
            assertEquals(0, cachedFiles())
            assertEquals(0, offlineCount())
        }
    }
}
