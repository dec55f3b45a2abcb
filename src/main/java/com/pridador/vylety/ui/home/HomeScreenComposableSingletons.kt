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
 * Each lambda here is built once when the object loads and is shared by every caller, so none may
 * capture per-call state. Anything that varies must come from composition locals such as
 * MaterialTheme, which are read each time the lambda runs.
 */
@Suppress("ObjectPropertyName", "MemberVisibilityCanBePrivate", "PropertyName", "TopLevelPropertyNaming", "MagicNumber")
object HomeScreenComposableSingletons {
    /**
     * The ColumnScope receiver limits this to column-style content slots. The theme colour is read
     * on every composition, so theme changes still apply to the shared instance.
     */
    val `lambda-1`: @Composable (ColumnScope.() -> Unit) = {
        Text("Zatím zde nejsou žádné aktivity.", modifier = Modifier
            .fillMaxWidth()
            .padding(20.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
    }

    /**
     * The LazyItemScope receiver means this only fits as a lazy list item.
     */
    val `lambda-2`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(16.dp))
    }

    /**
     * The white tint assumes a dark or coloured container behind the icon.
     */
    val `lambda-3`: @Composable (() -> Unit) = {
        Box(contentAlignment = Alignment.Center) { Icon(Icons.Default.FlightTakeoff, "Vybrat cestu", Modifier.size(20.dp), tint = Color.White) }
    }

    val `lambda-4`: @Composable () -> Unit = {
        Text("OFFLINE", modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp), color = Color.White, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
    }

    val `lambda-5`: @Composable (RowScope.() -> Unit) = {
        Text("Celý", fontWeight = FontWeight.Bold)
    }

    val `lambda-6`: @Composable () -> Unit = {
        Icon(Icons.Default.Close, "Zavřít", tint = Color.White)
    }

    val `lambda-7`: @Composable (RowScope.() -> Unit) = {
        Text("Rozumím")
    }

    val `lambda-8`: @Composable () -> Unit = {
        Icon(Icons.Default.Close, "Zavřít", tint = Color.White)
    }

    val `lambda-9`: @Composable (RowScope.() -> Unit) = {
        Text("Zkusit znovu")
    }

    /**
     * With no tint, the icon takes the content colour of its surrounding component, unlike the
     * white close icons.
     */
    val `lambda-10`: @Composable (() -> Unit) = {
        Icon(Icons.Default.Close, "Zavřít")
    }

    val `lambda-11`: @Composable RowScope.() -> Unit = {
        Text("Odkaz")
    }

    val `lambda-12`: @Composable RowScope.() -> Unit = {
        Text("Mapa")
    }

    val `lambda-13`: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "Zavřít")
    }

    val `lambda-14`: @Composable RowScope.() -> Unit = {
        Text("Zavřít")
    }

    val `lambda-15`: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "Zavřít")
    }

    val `lambda-16`: @Composable () -> Unit = {
        Icon(Icons.Default.Close, "Zavřít")
    }

    val `lambda-17`: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "Zavřít", tint = Color.White)
    }

    val `lambda-18`: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) { Icon(Icons.Default.SwapVert, "Prohodit směr", Modifier.size(18.dp), tint = Color.White) }
    }
}
