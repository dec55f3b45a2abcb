/*
 * Draws the home-screen billing widget for the active trip with Jetpack Glance. provideGlance
 * loads the active trip bundle and this widget instance's background alpha before composing.
 * BillingWidgetContent then lays out a header, an optional add-expense button, a three-box stats
 * row and up to five expense rows. Every tappable area launches the main activity through a
 * WidgetActions intent: ADD_EXPENSE for the button and OPEN_BILLING everywhere else. Amounts pass
 * through formatCzk or formatAmount, which format with the Czech locale.
 */
package com.pridador.vylety.widget

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.lazy.LazyColumn
import androidx.glance.appwidget.lazy.items
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.color.ColorProvider
import androidx.glance.unit.ColorProvider
import com.pridador.vylety.data.model.BillingItem
import com.pridador.vylety.data.model.TripBundleResponse
import java.util.Locale
import kotlin.math.roundToInt

class BillingWidget : GlanceAppWidget() {
    /**
     * All data is loaded here, before provideContent, because the composable content cannot
     * suspend. The Glance id is mapped to the integer widget id, which is what WidgetPrefs takes
     * for the alpha lookup.
     */
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // A null bundle is passed straight through. BillingWidgetContent then shows the fallback
        // title and the unavailable message instead of failing.
        val response = WidgetDataLoader.loadActiveBundle(context)
        val widgetId = GlanceAppWidgetManager(context).getAppWidgetId(id)
        val bgAlpha = WidgetPrefs.getBackgroundAlpha(context, widgetId)
        provideContent {
            GlanceTheme {
                BillingWidgetContent(
                    context,
                    response,
                    bgAlpha
                )
            }
        }
    }
}

@Composable
fun BillingWidgetContent(
    context: Context,
    bundle: TripBundleResponse?,
    bgAlpha: Float
) {
    // Rows get 90% of the background alpha, clamped so they never fade below 0.25. For example,
    // bgAlpha 1.0 gives 0.9, and bgAlpha 0.2 gives 0.18, which is raised to 0.25.
    val rowAlpha = (bgAlpha * 0.9f).coerceIn(0.25f, 1f)
    // Only the card background follows the user's alpha setting; text and accent colors below stay
    // fully opaque so they remain readable on a see-through card.
    val bgColor = ColorProvider(
        day = Color(0xFFFFFFFF).copy(alpha = bgAlpha),
        night = Color(0xFF1E293B).copy(alpha = bgAlpha)
    )
    val textPrimary = ColorProvider(
        day = Color(0xFF0F172A),
        night = Color(0xFFF8FAFC)
    )
    val textSecondary = ColorProvider(
        day = Color(0xFF64748B),
        night = Color(0xFF94A3B8)
    )
    val rowBg = ColorProvider(
        day = Color(0xFFF1F5F9).copy(alpha = rowAlpha),
        night = Color(0xFF334155).copy(alpha = rowAlpha)
    )
    val accentBg = ColorProvider(
        day = Color(0xFF059669),
        night = Color(0xFF10B981)
    )
    val accentFg = ColorProvider(
        day = Color(0xFFFFFFFF),
        night = Color(0xFFFFFFFF)
    )

    // Both intents target the same activity and differ only in the action extra that WidgetActions
    // puts on them.
    val openAppIntent = WidgetActions.createLaunchIntent(context, WidgetActions.OPEN_BILLING)
    val addExpenseIntent = WidgetActions.createLaunchIntent(context, WidgetActions.ADD_EXPENSE)

    // Trip, billing and stats can each be null on their own, so every later branch checks the one
    // it uses.
    val trip = bundle?.trip
    val billing = bundle?.billing
    val stats = billing?.stats

    // The add-expense button needs a trip and billing data, and the trip must both allow billing
    // and report billing content; if any of these fails, the header shows only the title.
    val showFab = trip != null && billing != null && trip.permissions.allowBilling && trip.hasContent.billing

    Column(
        modifier = GlanceModifier
            .fillMaxSize()
            .background(bgColor)
            .cornerRadius(20.dp)
            .padding(12.dp)
    ) {
        // Header
        Row(
            modifier = GlanceModifier
                .fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // defaultWeight lets the title column take all width the button leaves, which pushes
            // the button to the right edge.
            Column(
                modifier = GlanceModifier
                    .defaultWeight()
                    .clickable(actionStartActivity(openAppIntent))
            ) {
                Text(
                    text = trip?.destinacion ?: "Vyúčtování",
                    style = TextStyle(
                        color = textPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    ),
                    maxLines = 1
                )
                Text(
                    text = "FINANCE A NÁKLADY",
                    style = TextStyle(
                        color = textSecondary,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Medium
                    ),
                    maxLines = 1
                )
            }
            if (showFab) {
                Row(
                    modifier = GlanceModifier
                        .background(accentBg)
                        .cornerRadius(10.dp)
                        .clickable(actionStartActivity(addExpenseIntent))
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "+ Výdaj",
                        style = TextStyle(
                            color = accentFg,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                    )
                }
            }
        }

        Spacer(modifier = GlanceModifier.height(8.dp))

        // Without billing data, the rest of the card becomes one centered message, and tapping it
        // still opens the billing screen.
        if (billing == null) {
            Column(
                modifier = GlanceModifier
                    .fillMaxSize()
                    .clickable(actionStartActivity(openAppIntent)),
                verticalAlignment = Alignment.CenterVertically,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "Vyúčtování není pro aktivní cestu k dispozici.",
                    style = TextStyle(color = textSecondary, fontSize = 12.sp)
                )
            }
        } else {
            // Stats row
            if (stats != null) {
                Row(
                    modifier = GlanceModifier
                        .fillMaxWidth()
                        .clickable(actionStartActivity(openAppIntent))
                ) {
                    // Balances within ±0.5 use the primary text color. For example, 12.3 is green,
                    // -0.3 is neutral and -7 is red.
                    val balanceColor = when {
                        stats.balance > 0.5 -> ColorProvider(day = Color(0xFF059669), night = Color(0xFF34D399))
                        stats.balance < -0.5 -> ColorProvider(day = Color(0xFFDC2626), night = Color(0xFFF87171))
                        else -> textPrimary
                    }
                    // The three boxes share the row width equally through defaultWeight, with 5dp
                    // gaps between them.
                    StatBox("Celkové náklady", formatCzk(stats.totalTripCost), rowBg, textSecondary, textPrimary, modifier = GlanceModifier.defaultWeight())
                    Spacer(modifier = GlanceModifier.width(5.dp))
                    StatBox("Můj podíl", formatCzk(stats.myShare), rowBg, textSecondary, textPrimary, modifier = GlanceModifier.defaultWeight())
                    Spacer(modifier = GlanceModifier.width(5.dp))
                    // Only positive balances get an explicit plus sign, because negative values
                    // already carry a minus from the formatter. For example, 250.4 shows as +250
                    // Kč.
                    val sign = if (stats.balance > 0.5) "+" else ""
                    StatBox("Bilance", "$sign${formatCzk(stats.balance)}", rowBg, textSecondary, balanceColor, modifier = GlanceModifier.defaultWeight())
                }

                Spacer(modifier = GlanceModifier.height(8.dp))
            }

            // This message is plain text with no click action, unlike the other empty state.
            if (billing.items.isEmpty()) {
                Text(
                    text = "Zatím žádné výdaje.",
                    style = TextStyle(color = textSecondary, fontSize = 12.sp)
                )
            } else {
                LazyColumn(modifier = GlanceModifier.fillMaxSize()) {
                    // Only the first five items are shown, in the order the bundle lists them.
                    val visibleItems = billing.items.take(5)
                    items(visibleItems) { item ->
                        BillingWidgetRow(item, textPrimary, textSecondary, openAppIntent)
                    }
                }
            }
        }
    }
}

/**
 * Draws one rounded stat tile with a small label above a bold value. The caller's modifier comes
 * first, so its weight is kept before the background and padding are added.
 */
@Composable
private fun StatBox(label: String, value: String, bg: ColorProvider, labelColor: ColorProvider, valueColor: ColorProvider, modifier: GlanceModifier = GlanceModifier) {
    // Smaller font for longer values so the amount stays on one line
    val valueFontSize = when {
        // For example, "12 345 Kč" has 9 characters and gets 15sp, "+12 345 Kč" has 10 and gets
        // 14sp, and "-123 456 Kč" has 11 and gets 13sp.
        value.length >= 11 -> 13.sp
        value.length >= 10 -> 14.sp
        else -> 15.sp
    }
    Column(
        modifier = modifier
            .background(bg)
            .cornerRadius(10.dp)
            .padding(horizontal = 6.dp, vertical = 6.dp)
    ) {
        Text(
            text = label,
            style = TextStyle(color = labelColor, fontSize = 10.sp),
            maxLines = 1
        )
        Text(
            text = value,
            style = TextStyle(
                color = valueColor,
                fontSize = valueFontSize,
                fontWeight = FontWeight.Bold
            ),
            maxLines = 1
        )
    }
}

/**
 * Shows one expense as a description with an optional date on the left and its amount on the
 * right. The whole row opens the given intent.
 */
@Composable
fun BillingWidgetRow(
    item: BillingItem,
    titleColor: ColorProvider,
    mutedColor: ColorProvider,
    openIntent: Intent
) {
    // CZK billing amounts: use Kč formatting; foreign: show original amount + currency code
    val costLabel = if (item.menaPuvodni.equals("CZK", ignoreCase = true)) {
        // castkaKc is rounded to whole crowns here, so 149.6 appears as 150 Kč.
        formatCzk(item.castkaKc)
    } else {
        "${formatAmount(item.castkaPuvodni)} ${item.menaPuvodni}"
    }

    Row(
        modifier = GlanceModifier
            .fillMaxWidth()
            .clickable(actionStartActivity(openIntent))
            .padding(vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = GlanceModifier.defaultWeight()) {
            // A blank description falls back to a generic expense label, so the row never renders
            // empty.
            Text(
                text = if (item.popis.isBlank()) "Výdaj" else item.popis,
                style = TextStyle(
                    color = titleColor,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium
                ),
                maxLines = 1
            )
            // The date is shown exactly as stored, without parsing, and its line is left out when
            // blank.
            if (item.datumNakladu.isNotBlank()) {
                Text(
                    text = item.datumNakladu,
                    style = TextStyle(color = mutedColor, fontSize = 10.sp),
                    maxLines = 1
                )
            }
        }
        Spacer(modifier = GlanceModifier.width(8.dp))
        Text(
            text = costLabel,
            style = TextStyle(
                color = titleColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            ),
            maxLines = 1
        )
    }
}

/**
 * Rounds with roundToInt, where halves go toward positive infinity (2.5 gives 3, -2.5 gives -2).
 * It then formats with grouping in the Czech locale, appends Kč and turns any commas into spaces.
 */
private fun formatCzk(value: Double): String {
    val rounded = value.roundToInt()
    val formatted = String.format(Locale.forLanguageTag("cs-CZ"), "%,d Kč", rounded)
    return formatted.replace(',', ' ')
}

/**
 * Whole values go through toLong with grouping, so 1500.0 gives "1 500". Other values get two
 * decimals with the locale's decimal comma, so 12.5 gives "12,50". The comma replacement is done
 * only in the whole-number branch, because in the decimal branch the comma is the decimal
 * separator.
 */
private fun formatAmount(value: Double): String {
    return if (value % 1.0 == 0.0) {
        val formatted = String.format(Locale.forLanguageTag("cs-CZ"), "%,d", value.toLong())
        formatted.replace(',', ' ')
    } else {
        String.format(Locale.forLanguageTag("cs-CZ"), "%.2f", value)
    }
}
