/*
 * Wraps a call to openSubView as a no-argument action that switches to the CATALOG sub-view with
 * this attraction's id, passing along the state holders for standalone mode, direct catalog entry,
 * target id, current sub-view and raw history.
 */
package com.pridador.vylety.ui.attractions

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.pridador.vylety.data.model.AttractionItem

internal class OpenCatalogSubViewAction(
    private val attr: AttractionItem,
    private val isStandalone: Boolean,
    private val openedDirectlyToCatalog: MutableState<Boolean>,
    private val catalogTargetId: MutableIntState,
    private val subView: MutableState<AttractionSubView>,
    private val subHistoryRaw: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        openSubView(
            isStandalone,
            openedDirectlyToCatalog,
            catalogTargetId,
            subView,
            subHistoryRaw,
            AttractionSubView.CATALOG,
            attr.attractionId,
        )
    }
}
