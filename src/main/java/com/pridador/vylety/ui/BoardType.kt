package com.pridador.vylety.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BreakfastDining
import androidx.compose.material.icons.filled.DinnerDining
import androidx.compose.material.icons.filled.NoMeals
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.RoomService
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import java.util.Locale

/**
 * Icon, label and colours (container, content, border) of an accommodation's board type, built by
 * [make]; null for a blank type. Unknown codes keep their own text as the label.
 */
fun <T> boardTypeMeta(type: String?, make: (ImageVector, String, Color, Color, Color) -> T): T? {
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
