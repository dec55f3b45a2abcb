package com.pridador.vylety

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.activity.ComponentActivity
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pridador.vylety.notifications.TripAlarmReceiver
import com.pridador.vylety.testing.StubServer
import com.pridador.vylety.testing.StubServerRule
import com.pridador.vylety.testing.allowRequestedPermissions
import com.pridador.vylety.testing.gpsFixAt
import com.pridador.vylety.testing.isLoading
import com.pridador.vylety.testing.onWifi
import com.pridador.vylety.testing.placeWidget
import com.pridador.vylety.testing.scrollTo
import com.pridador.vylety.testing.screenText
import com.pridador.vylety.testing.tapWidget
import com.pridador.vylety.testing.widgetTexts
import com.pridador.vylety.widget.BillingWidgetReceiver
import com.pridador.vylety.widget.ItineraryWidgetReceiver
import com.pridador.vylety.widget.WidgetConfigActivity
import java.io.File
import java.time.Instant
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
 * "stop-server", "restart-server", "back", "slide VALUE" (sets the slider), and the host's parts:
 * "widgets" (the launcher places and draws both widgets), "tap-widget TEXT", "configure" (the
 * launcher's widget configuration), "alarms" (the alarms fire now), "boot", "allow" (the user
 * allows the permissions that the app asks for). -Dvylety.location=LAT,LON gives the device a GPS
 * fix. After the launch and each step it prints the text on the screen, the apps that the app
 * opened and leaves target/app-start/NN.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule(order = 0)
    val server = StubServerRule()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val out = File("target/app-start").apply { deleteRecursively(); mkdirs() }
    private var shot = 0
    private lateinit var scenario: ActivityScenario<ComponentActivity>

    /** The widgets that the "widgets" step places, by widget id. */
    private val widgets = linkedMapOf(1 to ItineraryWidgetReceiver(), 2 to BillingWidgetReceiver())
    private val placed = mutableMapOf<Int, View>()

    @Test
    fun run() {
        // A phone on Wi-Fi whose user allowed notifications.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        onWifi()
        System.getProperty("vylety.location")?.split(',')?.let { (lat, lon) -> gpsFixAt(lat.toDouble(), lon.toDouble()) }
        scenario = launch()
        show("start")
        System.getProperty("vylety.steps").orEmpty().split('|').filter { it.isNotBlank() }.forEach { step ->
            when (step) {
                "restart" -> relaunch(appIntent())
                "stop-server" -> StubServer.stop()
                "restart-server" -> StubServer.start()
                "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                "widgets" -> widgets.forEach { (id, receiver) -> drawWidget(id, receiver) }
                "configure" -> relaunch(Intent(app, WidgetConfigActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgets.keys.first()))
                "alarms" -> fireAlarms()
                "boot" -> boot()
                "allow" -> scenario.onActivity(::allowRequestedPermissions)
                else -> if (step.startsWith("open ")) {
                    // "open URL": the app is started again from that VIEW link.
                    relaunch(appIntent(step.removePrefix("open ")))
                } else if (step.startsWith("tap-widget ")) {
                    // The app starts from the intent that the widget's click action carries.
                    val text = step.removePrefix("tap-widget ")
                    relaunch(placed.values.firstNotNullOfOrNull { tapWidget(it, text) } ?: error("\"$text\" is not on a placed widget."))
                } else if (step.startsWith("slide ")) {
                    rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
                        .performSemanticsAction(SemanticsActions.SetProgress) { it(step.removePrefix("slide ").toFloat()) }
                } else if (step.startsWith("hold ")) {
                    tap(step.removePrefix("hold "), long = true)
                } else if ('=' in step) {
                    // "Field=text" types the text into the field of that label.
                    rule.onNode(hasSetTextAction() and hasText(step.substringBefore('='))).performTextInput(step.substringAfter('='))
                } else {
                    tap(step)
                }
            }
            // The widgets step shows the home screen's widgets itself.
            if (step != "widgets") show(step)
            printOpenedApps()
        }
        scenario.close()
    }

    /**
     * Taps what shows [step], what reacts to a tap first (an image's thumbnail before the same
     * picture as a header): an icon of that description, else a text, scrolled into view if need be.
     * While a dialog is open, only the topmost dialog is within reach.
     */
    private fun tap(step: String, long: Boolean = false) {
        val deadline = System.currentTimeMillis() + 15_000
        while (true) {
            rule.waitForIdle()
            val topDialog = rule.onAllNodes(isDialog()).fetchSemanticsNodes().lastOrNull()
            val reachable = SemanticsMatcher("in the topmost dialog, if any") { node ->
                topDialog == null || generateSequence(node) { it.parent }.any { it.id == topDialog.id }
            }
            val matchers = listOf(hasContentDescription(step) and hasClickAction(), hasText(step) and hasClickAction(), hasContentDescription(step), hasText(step))
                .map { it and reachable }
            for (matcher in matchers) {
                val nodes = rule.onAllNodes(matcher)
                nodes.fetchSemanticsNodes().indices.map { nodes[it] }.firstOrNull { it.isDisplayed() }?.let {
                    if (long) it.performTouchInput { longClick() } else it.performClick()
                    return
                }
            }
            if (!rule.scrollTo(matchers[0] or matchers[1])) rule.scrollTo(matchers[3])
            check(System.currentTimeMillis() < deadline) { "\"$step\" is not on the screen: ${rule.screenText()}" }
            Thread.sleep(200)
        }
    }

    private fun appIntent(link: String? = System.getProperty("vylety.link")): Intent {
        val intent = Intent(app, MainActivity::class.java)
        link?.let { intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(it) }
        System.getProperty("vylety.widgetAction")?.let { intent.putExtra("widget_action", it) }
        return intent
    }

    private fun launch(intent: Intent = appIntent()): ActivityScenario<ComponentActivity> = ActivityScenario.launch(intent)

    /** The activity in front gives way to the one that [intent] starts. */
    private fun relaunch(intent: Intent) {
        scenario.close()
        scenario = launch(intent)
    }

    /**
     * The launcher's part: places the widget [id] of [receiver], prints its texts and the opacity
     * of its background, and leaves a screenshot of it over the wallpaper.
     */
    private fun drawWidget(id: Int, receiver: GlanceAppWidgetReceiver) {
        val host = placeWidget(id, receiver)
        val widget = Bitmap.createBitmap(host.width, host.height, Bitmap.Config.ARGB_8888)
        host.draw(Canvas(widget))
        // A pixel of the widget's bottom padding, where only its background shows.
        val opacity = Color.alpha(widget.getPixel(host.width / 2, host.height - 4)) * 100 / 255
        val onWallpaper = Bitmap.createBitmap(host.width, host.height, Bitmap.Config.ARGB_8888)
        Canvas(onWallpaper).apply { drawColor(Color.rgb(0x47, 0x55, 0x69)); drawBitmap(widget, 0f, 0f, null) }
        val file = File(out, "%02d-widget-%d.png".format(shot++, id))
        onWallpaper.compress(Bitmap.CompressFormat.PNG, 100, file.outputStream())
        println("── widget $id (${receiver.javaClass.simpleName}, background $opacity % opaque) → ${file.path}")
        println(widgetTexts(host).joinToString(" | "))
        placed[id] = host
    }

    /** The activities that the app started outside itself, as the phone opens those apps. */
    private fun printOpenedApps() {
        generateSequence { shadowOf(app).nextStartedActivity }
            .filter { it.component?.packageName ?: app.packageManager.resolveActivity(it, 0)?.activityInfo?.packageName != app.packageName }
            .forEach { println("opens: " + listOfNotNull(it.action, it.dataString, it.type).joinToString(" ")) }
    }

    /** The system's part: the alarms scheduled through TripAlarmReceiver fire now. */
    private fun fireAlarms() {
        val alarmManager = app.getSystemService(AlarmManager::class.java)!!
        shadowOf(alarmManager).scheduledAlarms
            .filter { shadowOf(it.operation).savedIntent.component?.className == TripAlarmReceiver::class.java.name }
            .forEach {
                alarmManager.cancel(it.operation!!)
                it.operation!!.send()
            }
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.forEach {
            println("notification: ${it.extras.getString(Notification.EXTRA_TITLE)} / ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}".replace('\n', ' '))
        }
    }

    /** The system's part of a reboot: the alarms are gone, BOOT_COMPLETED is sent. */
    private fun boot() {
        val alarmManager = app.getSystemService(AlarmManager::class.java)!!
        shadowOf(alarmManager).scheduledAlarms.forEach { alarmManager.cancel(it.operation!!) }
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(alarmManager).scheduledAlarms.forEach {
            val intent = shadowOf(it.operation).savedIntent
            println("alarm: ${Instant.ofEpochMilli(it.triggerAtTime)} ${intent.getStringExtra(TripAlarmReceiver.EXTRA_TITLE)} / ${intent.getStringExtra(TripAlarmReceiver.EXTRA_BODY)}".replace('\n', ' '))
        }
    }

    /** Lets the screen settle (network included), then prints it and saves a screenshot. */
    private fun show(step: String) {
        // An activity that finished itself (a saved configuration, back from the root) is gone.
        if (scenario.state != Lifecycle.State.DESTROYED) {
            var finishing = false
            scenario.onActivity { finishing = it.isFinishing }
            if (finishing) scenario.close()
        }
        if (scenario.state == Lifecycle.State.DESTROYED) {
            println("── $step → no activity open (the home screen)")
            return
        }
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
