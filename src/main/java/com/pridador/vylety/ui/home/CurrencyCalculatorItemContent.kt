/*
 * Shows one currency code from items as a FilterChip in a lazy list. A click writes the code into
 * the shared selectedCode state and then calls onSelectCurrency, so every chip reading that state
 * recomposes with the new selection.
 */
package com.pridador.vylety.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * One currency chip in the calculator dialog; the chip is selected when its code matches [selectedCode].
 */
internal class CurrencyCalculatorItemContent(
    private val items: List<String>,
    private val onSelectCurrency: (String) -> Unit,
    private val selectedCode: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, itemIndex: Int) {
        val code = items[itemIndex]
        val isSelected = code == selectedCode.value
        // The click lambda is cached per code and callback, so recompositions reuse the same
        // instance.
        val onChipClick: () -> Unit = remember(code, onSelectCurrency) {
            {
                // The shared state is updated before the callback runs, so the callback sees the
                // new selection already stored.
                selectedCode.value = code
                onSelectCurrency(code)
            }
        }
        FilterChip(
            selected = isSelected,
            onClick = onChipClick,
            label = { Text(code) },
        )
    }
}
