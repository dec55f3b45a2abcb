/*
 * Animates the pager to page next and suspends until the scroll finishes.
 */
package com.pridador.vylety.ui.dining

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToNextPage(
    pagerState: PagerState,
    next: Int,
) {
    pagerState.animateScrollToPage(page = next)
}
