package com.pridador.vylety.testing

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick

/** Waits (network included) until a node shows [text], then returns it. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 15_000): SemanticsNodeInteraction {
    try {
        waitUntil(timeoutMs) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: ComposeTimeoutException) {
        throw AssertionError("\"$text\" not on the screen: ${screenText()}", e)
    }
    return onAllNodesWithText(text, substring)[0]
}

fun ComposeTestRule.hasText(text: String, substring: Boolean = false): Boolean =
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

/** The texts and descriptions on screen, dialogs included, in reading order. */
fun ComposeTestRule.screenText(): List<String> {
    val out = mutableListOf<String>()
    fun walk(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "[$it]" }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += "«${it.text}»" }
        node.children.forEach(::walk)
    }
    onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
    return out
}

/** Whether an indeterminate progress indicator is showing. */
fun ComposeTestRule.isLoading(): Boolean =
    onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.ProgressBarRangeInfo, ProgressBarRangeInfo.Indeterminate))
        .fetchSemanticsNodes().isNotEmpty()

/** Job 1 from the sign-in screen: dismisses the update offer, signs in, waits for today's activity. */
fun ComposeTestRule.signIn() {
    waitForText("Později").performClick()
    waitForText("Přihlásit se přes Google").performClick()
    waitForText("Túra k jezeru Fedaia")
}
