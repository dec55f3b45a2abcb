/*
 * Builds the profile screen and the app update dialog on top of MainViewModel state collected as
 * Compose state. The profile list shows the user, notification permission status, per-type
 * notification toggles with reminder intervals, test notification buttons, a font scale slider, a
 * document download policy choice, an optional calendar link, the version history and logout.
 * Every change is sent to the view model, and notification setting failures come back through a
 * callback that shows a snackbar. The update dialog follows the download state, offering download,
 * cancel or install, and allows postponing only when the update is not forced.
 */
package com.pridador.vylety.ui.profile

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.pridador.vylety.BuildConfig
import com.pridador.vylety.LoadProfileAction
import com.pridador.vylety.data.local.DocumentDownloadPolicy
import com.pridador.vylety.notifications.TripNotificationManager
import com.pridador.vylety.showProfileSnackbar
import com.pridador.vylety.ui.AppUiState
import com.pridador.vylety.ui.AppUpdateDownloadState
import com.pridador.vylety.ui.MainViewModel
import com.pridador.vylety.ui.home.SectionTitle
import com.pridador.vylety.ui.openUrl
import com.pridador.vylety.update.AppUpdateInstaller
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Reminder lead times in minutes, offered as chips in this order, from 15 minutes up to two days.
 */
private val INTERVALS = listOf(15, 30, 60, 120, 180, 1440, 2880)

/** Profil: uživatel, notifikace, velikost písma, stahování dokumentů, kalendář, verze a odhlášení. */
@Composable
fun ProfileScreen(state: AppUiState.Authenticated, viewModel: MainViewModel, snackbarHostState: SnackbarHostState) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val fontScale by viewModel.fontScale.collectAsState()
    val policy by viewModel.docDownloadPolicy.collectAsState()
    val versionInfo by viewModel.appVersionInfo.collectAsState()
    // A counter whose only purpose is to re-key the permission check below.
    var permissionCheck by remember { mutableIntStateOf(0) }
    // Snackbars suspend, so each message is launched in the screen's coroutine scope.
    val showMessage: (String) -> Unit = { scope.launch { showProfileSnackbar(snackbarHostState, it) } }
    // Whatever the user answers, the counter is bumped so the permission is re-read on the next
    // composition.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { permissionCheck++ }
    // Keyed on Unit, so the profile loads once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { LoadProfileAction(viewModel)() }
    // Cached until the counter changes, so a permission granted in system settings shows only
    // after a later launcher result or a new composition of the screen.
    val hasPermission = remember(permissionCheck) { TripNotificationManager.hasNotificationPermission(context) }
    val settings = state.notificationSettings
    val user = state.user

    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Row(Modifier.padding(top = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                // Both the avatar and its spacer are skipped when the URL is null or blank.
                user.avatar?.takeIf { it.isNotBlank() }?.let {
                    AsyncImage(model = it, contentDescription = null, modifier = Modifier.size(56.dp).clip(CircleShape))
                    Spacer(Modifier.width(12.dp))
                }
                Column {
                    Text(user.name, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    user.email?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                }
            }
        }
        item { SectionTitle("Notifikace", Modifier) }
        // The explanation always shows when permission is missing, but the grant button appears
        // only on Android 13 and later, where POST_NOTIFICATIONS is a runtime permission.
        if (!hasPermission) {
            item {
                Text("Notifikace nejsou povoleny.", color = MaterialTheme.colorScheme.error)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    TextButton(onClick = { permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS) }) { Text("Povolit notifikace") }
                }
            }
        }
        if (!TripNotificationManager.canScheduleExactAlarms(context)) {
            item { Text("Přesné budíky nejsou povoleny, připomínky mohou přijít později.", style = MaterialTheme.typography.bodySmall) }
        }
        // Each triple holds the setting type sent to the view model, its label, and the current
        // enabled flag paired with its interval.
        val rows = listOf(
            Triple("notify_trip", "Začátek cesty", settings.notifyTrip to settings.notifyTripInterval),
            Triple("notify_event", "Aktivity v itineráři", settings.notifyEvent to settings.notifyEventInterval),
            Triple("notify_weather", "Výstrahy počasí", settings.notifyWeather to settings.notifyWeatherInterval),
        )
        rows.forEach { (type, label, value) ->
            item(key = type) {
                val (enabled, interval) = value
                val update: (Boolean, Int) -> Unit = { on, minutes ->
                    viewModel.updateNotificationSetting(type, on, minutes) { ok, message -> if (!ok) showMessage(message ?: "Nastavení se nepodařilo uložit.") }
                }
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(label, modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
                            // Toggling keeps the stored interval, so switching back on restores
                            // the previous choice.
                            Switch(checked = enabled, onCheckedChange = { update(it, interval) })
                        }
                        // Interval chips are shown only while the type is enabled.
                        if (enabled) {
                            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                items(INTERVALS.size) { i ->
                                    FilterChip(interval == INTERVALS[i], { update(true, INTERVALS[i]) }, { Text(intervalText(INTERVALS[i])) })
                                }
                            }
                        }
                    }
                }
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = {
                    showMessage(if (TripNotificationManager.sendTestNotification(context)) "Testovací notifikace odeslána." else "Notifikace nejsou povoleny.")
                }) { Text("Testovací notifikace") }
                OutlinedButton(onClick = {
                    viewModel.sendServerTestPush("test") { ok, message ->
                        showMessage(if (ok) "Server odeslal testovací push." else message ?: "Odeslání selhalo.")
                    }
                }) { Text("Push ze serveru") }
            }
        }
        item {
            SectionTitle("Velikost písma", Modifier)
            // Limits the scale to 100 to 135 percent.
            Slider(value = fontScale, onValueChange = viewModel::setFontScale, valueRange = 1f..1.35f)
            // Locale.ROOT keeps the digits independent of the device locale, and %% prints a
            // literal percent sign: a scale of 1.2 shows "120 %".
            Text(String.format(Locale.ROOT, "%.0f %%", fontScale * 100), style = MaterialTheme.typography.bodySmall)
        }
        item { SectionTitle("Stahování dokumentů", Modifier) }
        DocumentDownloadPolicy.entries.forEach { entry ->
            item(key = entry.key) {
                Row(
                    Modifier.selectable(selected = policy == entry, role = Role.RadioButton, onClick = { viewModel.setDocDownloadPolicy(entry) }),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A null onClick leaves the click to the row, so one tap is handled once.
                    RadioButton(selected = policy == entry, onClick = null)
                    Column {
                        Text(entry.label)
                        Text(entry.description, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
        // The calendar section is omitted entirely when there is no URL.
        state.calendarUrl?.let { url ->
            item {
                SectionTitle("Kalendář", Modifier)
                Text(url, style = MaterialTheme.typography.bodySmall)
                TextButton(onClick = { context.openUrl(url) }) { Text("Otevřít") }
            }
        }
        item {
            SectionTitle("Aplikace", Modifier)
            Text("Verze ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
            versionInfo?.history?.forEach { entry ->
                Text("${entry.versionName} ${entry.date.orEmpty()}", fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
                entry.changes.forEach { Text("• $it", style = MaterialTheme.typography.bodySmall) }
            }
        }
        item {
            // Passes a bound reference, so logout is called with no arguments on each tap.
            Button(onClick = viewModel::logout, modifier = Modifier.padding(vertical = 16.dp)) { Text("Odhlásit se") }
        }
    }
}

/**
 * Days are tested before hours, so 1440 shows as "1 d" and not "24 h". For example, 2880 gives "2
 * d", 120 gives "2 h" and 15 gives "15 min".
 */
private fun intervalText(minutes: Int): String = when {
    minutes % 1440 == 0 -> "${minutes / 1440} d"
    minutes % 60 == 0 -> "${minutes / 60} h"
    else -> "$minutes min"
}

/** Nabídka dostupné aktualizace: stažení s průběhem, zrušení, instalace, odložení (není-li vynucená). */
@Composable
fun AppUpdateDialog(viewModel: MainViewModel) {
    val update by viewModel.availableUpdate.collectAsState()
    val download by viewModel.updateDownloadState.collectAsState()
    // No update means no dialog.
    val info = update ?: return
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = { if (!info.forceUpdate) viewModel.dismissAppUpdate() },
        title = { Text("Dostupná aktualizace ${info.versionName}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                info.changelog?.let { Text(it) }
                // Downloading shows progress, Error shows its message, ReadyToInstall shows a done
                // note, and Idle adds nothing beyond the changelog.
                when (val current = download) {
                    is AppUpdateDownloadState.Downloading -> {
                        val percent = current.progressPercent
                        if (percent != null) {
                            // The indicator takes a fraction, so 42 percent gives 0.42.
                            LinearProgressIndicator(progress = { percent / 100f }, modifier = Modifier.fillMaxWidth())
                            Text("$percent %")
                        } else {
                            // Without a known percentage the bar is indeterminate and no number is
                            // shown.
                            LinearProgressIndicator(Modifier.fillMaxWidth())
                        }
                    }
                    is AppUpdateDownloadState.Error -> Text(current.message, color = MaterialTheme.colorScheme.error)
                    is AppUpdateDownloadState.ReadyToInstall -> Text("Aktualizace je stažená.")
                    // The else branch of the confirm button below also covers Error, so after a
                    // failure the button starts a new download.
                    AppUpdateDownloadState.Idle -> Unit
                }
            }
        },
        confirmButton = {
            when (val current = download) {
                is AppUpdateDownloadState.Downloading -> TextButton(onClick = viewModel::cancelAppUpdateDownload) { Text("Zrušit") }
                is AppUpdateDownloadState.ReadyToInstall -> TextButton(onClick = { AppUpdateInstaller.install(context, current.apkFile) }) { Text("Nainstalovat") }
                else -> TextButton(onClick = viewModel::startAppUpdateDownload) { Text("Stáhnout") }
            }
        },
        dismissButton = {
            if (!info.forceUpdate) TextButton(onClick = viewModel::dismissAppUpdate) { Text("Později") }
        }
    )
}
