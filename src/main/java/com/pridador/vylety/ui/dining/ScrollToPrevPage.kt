/*
 * Animates the pager to page prev and suspends until the scroll finishes.
 */
package com.pridador.vylety.ui.dining

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToPrevPage(
    pagerState: PagerState,
    prev: Int,
) {
    pagerState.animateScrollToPage(page = prev)
}
