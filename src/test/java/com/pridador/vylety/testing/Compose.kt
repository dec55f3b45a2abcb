package com.pridador.vylety.testing

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText as hasTextMatcher
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import java.time.LocalDate
import org.robolectric.Shadows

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

/** Sign-in from the sign-in screen: dismisses the update offer, signs in, waits for today's activity. */
fun ComposeTestRule.signIn() {
    waitForText("Později").performClick()
    waitForText("Přihlásit se přes Google").performClick()
    waitForText("Túra k jezeru Fedaia")
}

/** Scrolls the list that holds [text] to it. */
fun ComposeTestRule.scrollTo(text: String, substring: Boolean = false): SemanticsNodeInteraction {
    scrollTo(hasTextMatcher(text, substring))
    return waitForText(text, substring)
}

/** Scrolls the list that holds a node of [matcher] to it; false where no list holds one. */
fun ComposeTestRule.scrollTo(matcher: SemanticsMatcher): Boolean {
    val lists = onAllNodes(hasScrollToNodeAction())
    for (i in lists.fetchSemanticsNodes().indices.reversed()) {
        if (runCatching { lists[i].performScrollToNode(matcher) }.isSuccess) return true
    }
    return false
}

/** The date of day [index] of the seed's running trip, which started yesterday. */
fun tripDay(index: Int): LocalDate = LocalDate.now().plusDays(index - 1L)

/** The day number the day strips show for day [index]. */
fun dayNumber(index: Int): String = tripDay(index).toString().substring(8)

/** The WebView on the activity's screen (the map page), for calls its page makes. */
fun findWebView(view: View): WebView? = when (view) {
    is WebView -> view
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
    else -> null
}

/** What the map page's marker tap does: calls [method] of the page's JavaScript bridge. */
fun callMapBridge(activity: Activity, method: String, arg: Int) {
    val webView = findWebView(activity.window.decorView) ?: error("No map page on the screen.")
    val bridge = Shadows.shadowOf(webView).getJavascriptInterface("AndroidBridge")
    bridge.javaClass.getMethod(method, Int::class.javaPrimitiveType).invoke(bridge, arg)
}

/** Taps the bottom bar's tab [label]. */
fun ComposeTestRule.openTab(label: String) = onAllNodesWithContentDescription(label, useUnmergedTree = true)[0].performClick()

/** Waits for a condition on the app's state, letting the main thread run in between. */
fun ComposeTestRule.eventually(timeoutMs: Long = 10_000, condition: () -> Boolean) = waitUntil(timeoutMs) {
    waitForIdle()
    condition()
}
