/*
 * Animates the pager to the page before the given active index.
 */
package com.pridador.vylety.ui.documents

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToPreviousPage(pagerState: PagerState, activeIndex: Int) {
    pagerState.animateScrollToPage(activeIndex - 1)
}
