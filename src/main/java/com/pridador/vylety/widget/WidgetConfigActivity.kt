/*
 * Lets the user choose a widget's background opacity when the launcher places it, with a live
 * preview. The screen first sets a canceled result and reads the stored opacity for the widget id.
 * The slider edits that value in Compose state. Save writes the value for this widget or for every
 * widget, refreshes all widgets, and only then reports success and closes. Cancel or back keeps
 * the canceled result.
 */
package com.pridador.vylety.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/** Nastavení widgetu při umístění: průhlednost pozadí pro tento widget nebo pro všechny. */
class WidgetConfigActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra or a null intent both give INVALID_APPWIDGET_ID. That value is then used
        // unchanged for the preferences and the result.
        val appWidgetId = intent?.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
            ?: AppWidgetManager.INVALID_APPWIDGET_ID
        // The same result intent, which carries the widget id, is returned on both the cancel path
        // and the save path.
        val result = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        // Leaving without saving keeps the widget unplaced.
        setResult(RESULT_CANCELED, result)

        setContent {
            MaterialTheme {
                // The slider starts from this widget's stored opacity. `remember` keeps the value
                // from being re-read from the preferences on every recomposition.
                var alpha by remember { mutableFloatStateOf(WidgetPrefs.getBackgroundAlpha(this, appWidgetId)) }
                // Unchecked by default, so saving changes only this widget.
                var applyToAll by remember { mutableStateOf(false) }
                Surface(Modifier.fillMaxSize()) {
                    Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                        Text("Průhlednost pozadí widgetu", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                        // The preview paints white at the chosen alpha over a fixed dark backdrop.
                        // At 0 only the backdrop shows, and at 1 the inner box is fully white.
                        Box(Modifier.fillMaxWidth().height(120.dp).background(Color(0xFF475569), RoundedCornerShape(12.dp))) {
                            Box(
                                Modifier.padding(16.dp).fillMaxSize().background(Color.White.copy(alpha = alpha), RoundedCornerShape(20.dp)),
                                contentAlignment = Alignment.Center
                            ) {
                                Text("Náhled widgetu", color = Color(0xFF0F172A), fontWeight = FontWeight.Bold)
                            }
                        }
                        // The range matches Color's alpha range, so the value is stored and
                        // previewed without conversion.
                        Slider(value = alpha, onValueChange = { alpha = it }, valueRange = 0f..1f)
                        // Shown as a whole percentage. For example, an alpha of 0.456 gives 45.6,
                        // which rounds to 46 %.
                        Text("Neprůhlednost: ${(alpha * 100).roundToInt()} %")
                        // Making the whole row toggleable lets a tap on the label switch the
                        // option. The row also exposes one checkbox-role element to accessibility.
                        Row(
                            Modifier.toggleable(value = applyToAll, role = Role.Checkbox, onValueChange = { applyToAll = it }),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // onCheckedChange is null so the checkbox does not handle taps
                            // separately from the row.
                            Checkbox(checked = applyToAll, onCheckedChange = null)
                            Text("Použít pro všechny widgety")
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Finishing here returns the canceled result set earlier.
                            OutlinedButton(onClick = { finish() }, content = ComposableSingletonsWidgetConfigActivityKt.cancelButtonLabel)
                            // The preference is written before the coroutine starts, so the
                            // refresh reads the new opacity. If lifecycleScope is cancelled by the
                            // activity's destruction before the refresh completes, setResult is
                            // never reached and the result stays canceled.
                            Button(onClick = {
                                WidgetPrefs.setBackgroundAlpha(this@WidgetConfigActivity, appWidgetId, alpha, applyToAll)
                                lifecycleScope.launch {
                                    WidgetDataLoader.refreshAllWidgets(this@WidgetConfigActivity)
                                    setResult(RESULT_OK, result)
                                    finish()
                                }
                            }, content = ComposableSingletonsWidgetConfigActivityKt.saveButtonLabel)
                        }
                    }
                }
            }
        }
    }
}
