/*
 * Renders one row of a lazily built billing list by index and wires its detail and delete actions
 * into shared state. The detail action raises a loading flag, asks the caller to fetch detail by
 * item id, then either stores the result for editing or shows a message. The delete action only
 * records the item awaiting deletion.
 */
package com.pridador.vylety.ui.billing

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pridador.vylety.data.model.BillingItem
import com.pridador.vylety.data.model.BillingItemDetailData

internal class BillingItemsContent(
    private val items: List<BillingItem>,
    private val onLoadExpenseDetails: (Int, (BillingItemDetailData?, String?) -> Unit) -> Unit,
    private val onShowMessage: (String) -> Unit,
    private val isLoadingEditDetailState: MutableState<Boolean>,
    private val editingExpenseDetailState: MutableState<BillingItemDetailData?>,
    private val deletingItemState: MutableState<BillingItem?>,
)
{
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int)
    {
        // The index must lie within items, or the lookup throws.
        val item = items[index]
        // State holders are not keys; their values are read at click time.
        val onDetailsClick = remember(
            onLoadExpenseDetails,
            item,
            onShowMessage,
        ) {
            {
                // Ignore repeated clicks while a detail request is still running.
                if (!isLoadingEditDetailState.value) {
                    // Raised before the request so clicks during it are ignored.
                    isLoadingEditDetailState.value = true
                    onLoadExpenseDetails(item.idPolozky) { detail, message ->
                        isLoadingEditDetailState.value = false
                        if (detail != null) {
                            editingExpenseDetailState.value = detail
                        } else {
                            // Falls back to a fixed message when none is returned.
                            onShowMessage(message ?: "Nepodařilo se načíst detail výdaje.")
                        }
                    }
                }
            }
        }
        val onDeleteClick = remember(item) {
            {
                deletingItemState.value = item
            }
        }
        BillingItemRow(
            item,
            onDetailsClick,
            onDeleteClick,
            Modifier.padding(horizontal = 16.dp, vertical = 5.dp),
        )
    }
}
