package com.pridador.vylety

import android.Manifest
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pridador.vylety.testing.StubServer
import com.pridador.vylety.testing.StubServerRule
import com.pridador.vylety.testing.isLoading
import com.pridador.vylety.testing.scrollTo
import com.pridador.vylety.testing.screenText
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start: the host's part for one run of the app under Robolectric, against the
 * server replacement. Launches MainActivity (with -Dvylety.link=URL as a VIEW link or
 * -Dvylety.widgetAction=ACTION as the widget's extra), then runs -Dvylety.steps, separated by
 * '|': a text to tap, "Field=text" (typed into the field of that label), "restart" (the app is
 * started again), "open URL" (started again from that VIEW link), "hold text" (a long press),
 * "stop-server", "back". After the launch and each step it prints the text on the screen and
 * leaves target/app-start/NN.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule(order = 0)
    val server = StubServerRule()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    private val out = File("target/app-start").apply { deleteRecursively(); mkdirs() }
    private var shot = 0

    @Test
    fun run() {
        // The user allowed notifications.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        var scenario = launch()
        show("start")
        System.getProperty("vylety.steps").orEmpty().split('|').filter { it.isNotBlank() }.forEach { step ->
            when (step) {
                "restart" -> {
                    scenario.close()
                    scenario = launch()
                }
                "stop-server" -> StubServer.stop()
                "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                else -> if (step.startsWith("open ")) {
                    // "open URL": the app is started again from that VIEW link.
                    scenario.close()
                    scenario = launch(step.removePrefix("open "))
                } else if (step.startsWith("hold ")) {
                    tap(step.removePrefix("hold "), long = true)
                } else if ('=' in step) {
                    // "Field=text" types the text into the field of that label.
                    rule.onNode(hasSetTextAction() and hasText(step.substringBefore('='))).performTextInput(step.substringAfter('='))
                } else {
                    tap(step)
                }
            }
            show(step)
        }
        scenario.close()
    }

    /** Taps what shows [step]: an icon of that description, else a text, scrolled into view if need be. */
    private fun tap(step: String, long: Boolean = false) {
        val deadline = System.currentTimeMillis() + 15_000
        while (true) {
            rule.waitForIdle()
            for (matcher in listOf(hasContentDescription(step), hasText(step))) {
                val nodes = rule.onAllNodes(matcher)
                nodes.fetchSemanticsNodes().indices.map { nodes[it] }.firstOrNull { it.isDisplayed() }?.let {
                    if (long) it.performTouchInput { longClick() } else it.performClick()
                    return
                }
            }
            rule.scrollTo(hasText(step))
            check(System.currentTimeMillis() < deadline) { "\"$step\" is not on the screen: ${rule.screenText()}" }
            Thread.sleep(200)
        }
    }

    private fun launch(link: String? = System.getProperty("vylety.link")): ActivityScenario<MainActivity> {
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        link?.let { intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(it) }
        System.getProperty("vylety.widgetAction")?.let { intent.putExtra("widget_action", it) }
        return ActivityScenario.launch(intent)
    }

    /** Lets the screen settle (network included), then prints it and saves a screenshot. */
    private fun show(step: String) {
        var previous: List<String>? = null
        var stable = 0
        val deadline = System.currentTimeMillis() + 20_000
        while (stable < 3 && System.currentTimeMillis() < deadline) {
            Thread.sleep(200)
            // Lets the app's own delays (a debounced search, say) run.
            rule.mainClock.advanceTimeBy(200)
            rule.waitForIdle()
            val now = rule.screenText()
            stable = if (now == previous && !rule.isLoading()) stable + 1 else 0
            previous = now
        }
        val file = File(out, "%02d.png".format(shot++))
        // An open dialog, else the activity.
        val dialogs = rule.onAllNodes(isDialog())
        val dialogCount = dialogs.fetchSemanticsNodes().size
        (if (dialogCount > 0) dialogs[dialogCount - 1] else rule.onAllNodes(isRoot())[0]).captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, file.outputStream())
        println("── $step → ${file.path}")
        println(previous.orEmpty().joinToString(" | "))
    }
}
