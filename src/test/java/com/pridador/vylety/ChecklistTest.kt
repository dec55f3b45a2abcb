/*
 * Tests the checklist tab, with MainActivity launched by the compose rule before each test and the
 * stub server set up first. A tick is sent to the server and checked again after the overview's
 * refresh reloads the trip, so only a state the server kept survives the check. A second test
 * deletes a task on the server behind the app's back to provoke a refusal. A third adds and
 * removes a personal task through the suggestions.
 */
package com.pridador.vylety

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pridador.vylety.data.local.SessionStore
import com.pridador.vylety.testing.StubServerRule
import com.pridador.vylety.testing.hasText
import com.pridador.vylety.testing.openTab
import com.pridador.vylety.testing.signIn
import com.pridador.vylety.testing.waitForText
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The checklist. */
@RunWith(AndroidJUnit4::class)
class ChecklistTest {
    @get:Rule(order = 0)
    val server = StubServerRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Matches the toggleable node that carries the task's text, so clicks and on/off checks go to
     * that task's checkbox row.
     */
    private fun checkbox(task: String) = rule.onNode(isToggleable() and hasText(task))

    private fun openTab() {
        rule.signIn()
        rule.openTab("Checklist")
        rule.waitForText("Cestovní pas")
    }

    @Test
    fun tickAndUntickAreKeptByTheServer() {
        openTab()
        checkbox("Cestovní pas").performClick()
        // Lets the click and its state change settle before the assertion.
        rule.waitForIdle()
        checkbox("Cestovní pas").assertIsOn()
        rule.openTab("Přehled")
        rule.onNodeWithContentDescription("Obnovit").performClick()
        // The refresh button is enabled again once the new bundle is in.
        rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription("Obnovit") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        rule.openTab("Checklist")
        rule.waitForText("Cestovní pas")
        // After the reload, this state comes from the server.
        checkbox("Cestovní pas").assertIsOn()
        checkbox("Cestovní pas").performClick()
        rule.waitForIdle()
        checkbox("Cestovní pas").assertIsOff()
    }

    @Test
    fun refusedTickIsRevertedWithTheServersMessage() {
        openTab()
        // The server drops the task meanwhile (as another device of the traveller would).
        val token = runBlocking { SessionStore(ApplicationProvider.getApplicationContext()).getSession()!!.token }
        val delete = URL(BuildConfig.API_BASE_URL + "checklist.php").openConnection() as HttpURLConnection
        delete.requestMethod = "POST"
        delete.doOutput = true
        delete.setRequestProperty("Authorization", "Bearer $token")
        delete.outputStream.use { it.write("action=delete_personal_task&task_id=611".toByteArray()) }
        // Fails the test at once if the stub refused the deletion, rather than later at a missing
        // message.
        check(delete.responseCode == 200)
        checkbox("Léky").performClick()
        rule.waitForText("Úkol nebyl nalezen.")
        // The tick shown at first is undone once the server answers with the error.
        checkbox("Léky").assertIsOff()
    }

    @Test
    fun personalTaskAddedFromASuggestionAndDeleted() {
        openTab()
        // The matcher is only evaluated in the waits below, after the task exists.
        val deleteIcon = hasContentDescription("Smazat") and hasParent(hasText("Powerbanka"))
        rule.onNodeWithText("Nový osobní úkol").performTextInput("pow")
        // Typing "pow" offers the suggestion, and clicking it adds the task.
        rule.waitForText("Powerbanka").performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(deleteIcon).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(deleteIcon).performClick()
        rule.waitUntil(10_000) { !rule.hasText("Powerbanka") }
    }
}
