/*
 * Clears the shared bitmap state when its Compose disposable effect is disposed, dropping the
 * rendered page reference.
 */
package com.pridador.vylety.ui.documents

import android.graphics.Bitmap

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class RenderedBitmapDisposer(
    private val renderedBitmap: MutableState<Bitmap?>
) : DisposableEffectResult {
    override fun dispose() {
        renderedBitmap.value = null
    }
}
