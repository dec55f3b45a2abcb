/*
 * Drives the billing tab of MainActivity against the stub server and checks each change by the
 * totals the screen shows. Every test signs in, opens the tab and waits for the starting total of
 * 2038.40 Kč, so later totals are measured from that known figure. The compose rule launches
 * nothing, so each test starts MainActivity through ActivityScenario and closes it with use. The
 * widget test launches it twice, the second time with the intent that the widget's button carries.
 */
package com.pridador.vylety

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pridador.vylety.testing.StubServerRule
import com.pridador.vylety.testing.hasText
import com.pridador.vylety.testing.openTab
import com.pridador.vylety.testing.placeWidget
import com.pridador.vylety.testing.signIn
import com.pridador.vylety.testing.tapWidget
import com.pridador.vylety.testing.waitForText
import com.pridador.vylety.widget.BillingWidgetReceiver
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Billing: stats, expenses and their forms, deposits. */
@RunWith(AndroidJUnit4::class)
class BillingTest {
    /**
     * JUnit applies lower-ordered rules outside higher ones, so the stub server's setup runs
     * before the compose rule's and its teardown runs after it.
     */
    @get:Rule(order = 0)
    val server = StubServerRule()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    /**
     * Needs a launched activity. The wait for 2038.40 Kč makes sure the billing data is loaded
     * before any action.
     */
    private fun openTab() {
        rule.signIn()
        rule.openTab("Vyúčtování")
        rule.waitForText("2038.40 Kč")
    }

    /**
     * Pairs the icon's content description with a sibling that holds the expense's text, so the
     * edit or delete icon of that one row is hit rather than the first such icon on screen.
     */
    private fun icon(description: String, expense: String) =
        rule.onNode(hasContentDescription(description) and hasAnySibling(hasText(expense)))

    /**
     * A null currency leaves the form's own choice. The form is saved without waiting for the
     * outcome, so each caller waits for it.
     */
    private fun addExpense(description: String, amount: String, currency: String? = null) {
        rule.onNodeWithText("Přidat výdaj").performClick()
        rule.waitForText("Nový výdaj")
        rule.onNodeWithText("Popis").performTextInput(description)
        rule.onNodeWithText("Částka").performTextInput(amount)
        currency?.let { rule.onNodeWithText(it).performClick() }
        rule.onNodeWithText("Uložit").performClick()
    }

    @Test
    fun expensesInCzkAndInEurChangeTheStats() {
        ActivityScenario.launch(MainActivity::class.java).use {
            openTab()
            addExpense("Parkování", "200")
            rule.waitForText("Výdaj byl uložen.")
            // 2038.40 + 200 = 2238.40.
            rule.waitForText("2238.40 Kč")
            addExpense("Lanovka", "10", currency = "EUR")
            // Ten EUR add 243.50 Kč at the stub's rate, so 2238.40 + 243.50 = 2481.90, while the
            // expense itself is listed as 10.00 EUR.
            rule.waitForText("2481.90 Kč")
            rule.waitForText("10.00 EUR")
        }
    }

    @Test
    fun editLoadsTheExpenseAndSavesIt() {
        ActivityScenario.launch(MainActivity::class.java).use {
            openTab()
            icon("Upravit", "Dálniční známka").performClick()
            rule.waitForText("Upravit výdaj")
            // Finding the field by "480.00" also proves the form was filled from the expense.
            // Raising 480 to 500 gives 2038.40 + 20 = 2058.40.
            rule.onNodeWithText("480.00").performTextReplacement("500")
            rule.onNodeWithText("Uložit").performClick()
            rule.waitForText("2058.40 Kč")
        }
    }

    @Test
    fun deleteAsksFirst() {
        ActivityScenario.launch(MainActivity::class.java).use {
            openTab()
            icon("Smazat", "Dálniční známka").performClick()
            rule.waitForText("Smazat výdaj?")
            // The icon carries "Smazat" only as a description, so matching by text hits the
            // dialog's confirm button. Removing the 480 expense gives 2038.40 − 480 = 1558.40.
            rule.onNodeWithText("Smazat").performClick()
            rule.waitForText("1558.40 Kč")
            rule.waitUntil(5_000) { !rule.hasText("Dálniční známka") }
        }
    }

    @Test
    fun depositRaisesTheAdvance() {
        ActivityScenario.launch(MainActivity::class.java).use {
            openTab()
            rule.waitForText("1220.00 Kč")
            rule.onNodeWithText("Vklad").performClick()
            rule.onNodeWithText("Nakoupená částka").performTextInput("20")
            rule.onNodeWithText("Zaplaceno celkem").performTextInput("490")
            rule.onNodeWithText("Vložit").performClick()
            rule.waitForText("Vklad byl uložen.")
            // The advance rises by the 490 paid: 1220.00 + 490 = 1710.00.
            rule.waitForText("1710.00 Kč")
        }
    }

    @Test
    fun refusedSaveShowsTheServersMessage() {
        ActivityScenario.launch(MainActivity::class.java).use {
            openTab()
            // An empty description is sent so that the server refuses the save.
            addExpense("", "10")
            // Over the form, which stays open.
            rule.waitUntil(5_000) { rule.onAllNodes(hasText("Vyplňte popis výdaje.") and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText("Nový výdaj").assertExists()
        }
    }

    @Test
    fun widgetsAddExpenseOpensTheForm() {
        ActivityScenario.launch(MainActivity::class.java).use { rule.signIn() }
        // The sign-in from the first launch is kept after that launch closes, so the widget is
        // drawn for a signed-in user. The !! fails the test when tapWidget gives no intent.
        val tap = tapWidget(placeWidget(2, BillingWidgetReceiver()), "+ Výdaj")!!
        ActivityScenario.launch<MainActivity>(tap).use { rule.waitForText("Nový výdaj") }
    }
}
