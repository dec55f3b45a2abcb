/*
 * Holds the home screen's reusable composable content as fixed lambdas: Czech texts, button labels
 * and icons, each stored once as an object property. Callers pass a property straight into a slot
 * instead of writing a new lambda at each call site. The receiver type of each lambda decides
 * which slot accepts it: ColumnScope, LazyItemScope, RowScope or none. The properties share no
 * state and can be used in any order.
 */
package com.pridador.vylety.ui.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FlightTakeoff
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * These suppressions only silence static-analysis warnings about naming, visibility and literal
 * numbers and have no runtime effect.
 */
@Suppress("ObjectPropertyName", "MemberVisibilityCanBePrivate", "PropertyName", "TopLevelPropertyNaming", "MagicNumber")
object HomeScreenComposableSingletons {
    /**
     * fillMaxWidth together with centred text alignment centres the message across the whole
     * column width, and the 20.dp padding applies on every side.
     */
    val noActivitiesText: @Composable (ColumnScope.() -> Unit) = {
        Text("Zatím zde nejsou žádné aktivity.", modifier = Modifier
            .fillMaxWidth()
            .padding(20.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
    }

    /**
     * Because the receiver is LazyItemScope, this is given as a lazy list item body and adds 16.dp
     * of vertical empty space as its own item.
     */
    val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(16.dp))
    }

    /**
     * The Box centres the 20.dp icon within whatever size the slot gives it, and the tint stays
     * white whatever the surrounding content colour is.
     */
    val tripPickerIcon: @Composable (() -> Unit) = {
        Box(contentAlignment = Alignment.Center) { Icon(Icons.Default.FlightTakeoff, "Vybrat cestu", Modifier.size(20.dp), tint = Color.White) }
    }

    /**
     * The padding keeps the text 8.dp from the sides and 4.dp from the top and bottom of the
     * badge's background.
     */
    val offlineBadge: @Composable () -> Unit = {
        Text("OFFLINE", modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp), color = Color.White, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
    }

    /**
     * RowScope receivers like this one fit Material3 button content slots.
     */
    val wholeItineraryLabel: @Composable (RowScope.() -> Unit) = {
        Text("Celý", fontWeight = FontWeight.Bold)
    }

    val whiteCloseIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, "Zavřít", tint = Color.White)
    }

    val understoodLabel: @Composable (RowScope.() -> Unit) = {
        Text("Rozumím")
    }

    val retryLabel: @Composable (RowScope.() -> Unit) = {
        Text("Zkusit znovu")
    }

    /**
     * With no tint, the icon takes the content colour of its surrounding component, unlike the
     * white close icon.
     */
    val closeIcon: @Composable (() -> Unit) = {
        Icon(Icons.Default.Close, "Zavřít")
    }

    val linkLabel: @Composable RowScope.() -> Unit = {
        Text("Odkaz")
    }

    val mapLabel: @Composable RowScope.() -> Unit = {
        Text("Mapa")
    }

    val closeLabel: @Composable RowScope.() -> Unit = {
        Text("Zavřít")
    }

    /**
     * This follows the same centred, white-tinted pattern as the trip picker icon, but the icon is
     * 18.dp.
     */
    val swapDirectionIcon: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) { Icon(Icons.Default.SwapVert, "Prohodit směr", Modifier.size(18.dp), tint = Color.White) }
    }
}
