/*
 * Keeps the cancel and save button labels as composable lambdas in an object, so each is created
 * once and reused by every button row that takes it.
 */
package com.pridador.vylety.widget

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button labels used by the widget configuration screen.
object ComposableSingletonsWidgetConfigActivityKt {
    internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Zru\u0161it")
    }

    internal val saveButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Ulo\u017eit")
    }
}
