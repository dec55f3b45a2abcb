/*
 * Animates the pager to nextPage and suspends until the scroll finishes.
 */
package com.pridador.vylety.ui.attractions

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToNextPage(pagerState: PagerState, nextPage: Int) {
    pagerState.animateScrollToPage(nextPage)
}
