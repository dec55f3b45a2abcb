/*
 * Wraps the app's content in a Material 3 theme whose color scheme follows the system's dark-mode
 * setting. It also multiplies the system font scale by the user's font scale from MainViewModel.
 * Only sp-based text resizes, because the screen density is passed through unchanged.
 */
package com.pridador.vylety.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pridador.vylety.ui.MainViewModel

/** Material 3 téma aplikace s velikostí písma z nastavení. */
@Composable
fun VyletyTheme(content: @Composable () -> Unit) {
    val viewModel: MainViewModel = viewModel()
    // Collected as Compose state, so a change to the setting recomposes the theme and everything
    // below it.
    val fontScale by viewModel.fontScale.collectAsState()
    val density = LocalDensity.current
    val colorScheme = if (isSystemInDarkTheme()) {
        darkColorScheme(primary = Color(0xFFBB86FC), secondary = Color(0xFF03DAC5))
    } else {
        lightColorScheme(primary = Color(0xFF6200EE), secondary = Color(0xFF018786))
    }
    MaterialTheme(colorScheme = colorScheme) {
        // Both scales multiply. For example, a system scale of 1.15 and a setting of 1.2 give
        // 1.38. Keeping density.density as it is leaves dp sizes unchanged.
        CompositionLocalProvider(
            LocalDensity provides Density(density.density, density.fontScale * fontScale),
            content = content
        )
    }
}
