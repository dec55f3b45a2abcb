/*
 * Board-type display and accommodation details for the UI. boardTypeMeta normalises a board code,
 * maps it to an icon, Czech label and three colours, and hands them to the caller's make function,
 * so one mapping can feed BoardTypeBadge or any other consumer. AccommodationDetails lists an
 * accommodation's address and times, inserts the given badge, and adds link and map buttons that
 * report their URL through onOpenUrl.
 */
package com.pridador.vylety.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BreakfastDining
import androidx.compose.material.icons.filled.DinnerDining
import androidx.compose.material.icons.filled.NoMeals
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.RoomService
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.pridador.vylety.data.model.AccommodationItem
import com.pridador.vylety.ui.home.HomeScreenComposableSingletons
import java.util.Locale

/**
 * Icon, label and colours (container, content, border) of an accommodation's board type, built by
 * [make]; null for a blank type. Unknown codes keep their own text as the label.
 */
fun <T> boardTypeMeta(type: String?, make: (ImageVector, String, Color, Color, Color) -> T): T? {
    // Trimmed and upper-cased with Locale.ROOT so matching doesn't depend on the device language.
    // E.g. " hb " becomes HB and yields Polopenze, while a null or blank type returns null without
    // calling make.
    val code = type?.trim()?.uppercase(Locale.ROOT)?.takeIf { it.isNotEmpty() } ?: return null
    return when (code) {
        "RO", "BEZ STRAVY" -> make(Icons.Default.NoMeals, "Bez stravy", Color(0xFFF1F5F9), Color(0xFF475569), Color(0xFFCBD5E1))
        "BB", "SNIDANE" -> make(Icons.Default.BreakfastDining, "Snídaně", Color(0xFFFEF3C7), Color(0xFF92400E), Color(0xFFFCD34D))
        "HB", "POLOPENZE" -> make(Icons.Default.DinnerDining, "Polopenze", Color(0xFFDCFCE7), Color(0xFF166534), Color(0xFF86EFAC))
        "FB", "PLNA PENZE" -> make(Icons.Default.Restaurant, "Plná penze", Color(0xFFDBEAFE), Color(0xFF1E40AF), Color(0xFF93C5FD))
        "AI", "ALL INCLUSIVE" -> make(Icons.Default.RoomService, "All inclusive", Color(0xFFF3E8FF), Color(0xFF6B21A8), Color(0xFFD8B4FE))
        else -> make(Icons.Default.Restaurant, type.trim(), Color(0xFFF1F5F9), Color(0xFF334155), Color(0xFFCBD5E1))
    }
}

/** An accommodation's address, arrival and departure, its board [badge], link and map. */
@Composable
fun AccommodationDetails(acc: AccommodationItem, style: TextStyle, onOpenUrl: (String) -> Unit, badge: @Composable () -> Unit) {
    // Address only when present; a missing date or time prints as empty text after the label.
    acc.address?.let { Text(it, style = style) }
    Text("Příjezd: ${acc.checkInDate.orEmpty()} ${acc.checkInTime.orEmpty()}", style = style)
    Text("Odjezd: ${acc.checkOutDate.orEmpty()} ${acc.checkOutTime.orEmpty()}", style = style)
    badge()
    Row {
        acc.link?.takeIf { it.isNotBlank() }?.let { link ->
            TextButton(onClick = { onOpenUrl(link) }, content = HomeScreenComposableSingletons.linkLabel)
        }
        (acc.mapsUrl?.takeIf { it.isNotBlank() } ?: acc.latDouble?.let { lat -> acc.lonDouble?.let { mapsUrl(lat, it) } })?.let { url ->
            TextButton(onClick = { onOpenUrl(url) }, content = HomeScreenComposableSingletons.mapLabel)
        }
    }
}

/** The board type's label with its icon, in its colours. */
@Composable
fun BoardTypeBadge(icon: ImageVector, label: String, containerColor: Color, contentColor: Color, borderColor: Color) {
    // contentColor tints both the icon and the label; the 1 dp border uses borderColor.
    Surface(color = containerColor, contentColor = contentColor, border = BorderStroke(1.dp, borderColor), shape = MaterialTheme.shapes.small) {
        Row(Modifier.padding(horizontal = 6.dp, vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(14.dp))
            Spacer(Modifier.width(4.dp))
            Text(label, style = MaterialTheme.typography.labelSmall)
        }
    }
}
