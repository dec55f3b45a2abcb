/*
 * Runs the app's main activity under Robolectric against the server replacement and checks the
 * Czech texts its Compose screens show. Each test starts with a fresh server and an empty session
 * store. A second launch in one test sees what the first launch stored, as an app restart would.
 * Stopping or restarting StubServer mid-test covers offline use and a lost session.
 */
package com.pridador.vylety

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pridador.vylety.stubs.StubGoogleSignIn
import com.pridador.vylety.testing.StubServer
import com.pridador.vylety.testing.StubServerRule
import com.pridador.vylety.testing.hasText
import com.pridador.vylety.testing.signIn
import com.pridador.vylety.testing.waitForText
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Sign-in, the start signed in, the trip picker, refresh and session expiry. */
@RunWith(AndroidJUnit4::class)
class SessionTest {
    /**
     * Order 0 wraps the compose rule, so the server is up and the store is cleared before any
     * activity starts.
     */
    @get:Rule(order = 0)
    val server = StubServerRule()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    private fun launch() = ActivityScenario.launch(MainActivity::class.java)

    @Test
    fun signInOpensTheRunningTrip() {
        launch().use {
            rule.signIn()
            rule.waitForText("Dolomity")
            assertTrue(rule.hasText("Hotel Alpenrose"))
        }
    }

    @Test
    fun failedSignInShowsTheServersMessageAndCancelledShowsNothing() {
        launch().use {
            // An empty account makes the sign-in stub report a user cancellation, which must show
            // no error.
            StubGoogleSignIn.chooseAccount("")
            rule.waitForText("Později").performClick()
            rule.waitForText("Přihlásit se přes Google").performClick()
            rule.waitForIdle()
            // An absence can't be waited for, so the check follows a fixed pause between two idle
            // waits.
            Thread.sleep(500)
            rule.waitForIdle()
            assertFalse(rule.hasText("Chyba", substring = true))
            StubGoogleSignIn.chooseAccount("cizinec@example.com")
            rule.onNodeWithText("Přihlásit se přes Google").performClick()
            rule.waitForText("Účet cizinec@example.com není registrován k žádné cestě.")
        }
    }

    @Test
    fun startSignedInShowsTheCacheAndGoesOfflineWithoutTheServer() {
        launch().use { rule.signIn() }
        StubServer.stop()
        launch().use {
            rule.waitForText("Túra k jezeru Fedaia")
            rule.waitForText("Offline režim – zobrazuji uložená data.")
            rule.waitForText("OFFLINE")
        }
    }

    @Test
    fun pickedTripIsKeptAcrossRestarts() {
        launch().use {
            rule.signIn()
            rule.onNodeWithContentDescription("Vybrat cestu").performClick()
            rule.waitForText("Krkonoše").performClick()
            rule.waitForText("Výstup na Sněžku")
        }
        // No sign-in here: the session and the picked trip stored by the first launch are still
        // there.
        launch().use { rule.waitForText("Výstup na Sněžku") }
    }

    @Test
    fun expiredSessionSignsOutWithItsMessage() {
        launch().use {
            rule.signIn()
            // start() replaces the running server with one fresh from its seed, so the refresh
            // meets a server that no longer knows this session.
            StubServer.start()
            rule.onNodeWithContentDescription("Obnovit").performClick()
            rule.waitForText("Platnost přihlášení vypršela. Přihlaste se znovu.")
            rule.waitForText("Přihlásit se přes Google")
        }
    }

    @Test
    fun backOnTheRootClosesTheApp() {
        launch().use { scenario ->
            rule.waitForText("Přihlásit se přes Google")
            scenario.onActivity {
                it.onBackPressedDispatcher.onBackPressed()
                assertTrue(it.isFinishing)
            }
        }
    }
}
