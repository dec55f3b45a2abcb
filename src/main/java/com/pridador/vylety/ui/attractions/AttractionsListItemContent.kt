/*
 * Builds the per-index lambda a lazy list uses to draw one attraction row. It reads the attraction
 * and its optional distance at that index, drops non-finite distances, and passes the tile a
 * remembered click action built from the shared navigation states.
 */
package com.pridador.vylety.ui.attractions

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pridador.vylety.data.model.AttractionItem

/**
 * The index must lie within items; an index out of range throws from the list lookup.
 */
internal fun AttractionsListItemContent(
    items: List<Pair<AttractionItem, Double?>>,
    isStandalone: Boolean,
    openedDirectlyToCatalog: MutableState<Boolean>,
    catalogTargetId: MutableIntState,
    subView: MutableState<AttractionSubView>,
    subHistoryRaw: MutableState<String>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val attraction = items[index].first
    val dMeters = items[index].second
    // NaN and infinite distances are not shown.
    val distanceMetersForDisplay =
        if (dMeters != null && dMeters.isFinite()) {
            dMeters
        } else {
            null
        }
    val rowKey =
        remember(
            attraction,
            isStandalone,
            openedDirectlyToCatalog,
            catalogTargetId,
            subView,
            subHistoryRaw,
        ) {
            // The action is rebuilt only when the attraction or a state holder changes identity,
            // so value changes inside the states do not rebuild it.
            OpenCatalogSubViewAction(
                attraction,
                isStandalone,
                openedDirectlyToCatalog,
                catalogTargetId,
                subView,
                subHistoryRaw,
            )
        }
    AttractionListTile(
        attraction = attraction,
        distanceMeters = distanceMetersForDisplay,
        onPrimaryClick = rowKey,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 5.dp),
    )
}
