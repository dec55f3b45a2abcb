package com.pridador.vylety

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SignInScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheSignInScreen() {
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Přihlásit se přes Google").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Přihlásit se přes Google").assertExists()
    }
}
