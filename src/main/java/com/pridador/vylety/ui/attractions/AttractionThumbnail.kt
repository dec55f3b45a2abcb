/*
 * Draws one cropped, rounded thumbnail for the image at index i, and calls onOpenLightbox with
 * that index when it is tapped.
 */
package com.pridador.vylety.ui.attractions

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.pridador.vylety.data.model.AttractionImage
import com.pridador.vylety.data.model.AttractionItem

@Composable
internal fun LazyItemScope.AttractionThumbnail(
    items: List<AttractionImage>,
    attr: AttractionItem,
    onOpenLightbox: (Int) -> Unit,
    i: Int,
) {
    val img = items[i]
    // An image with a null or blank url renders nothing, but the other thumbnails keep their own
    // indices into items.
    val url = img.url ?: return
    if (url.isBlank()) return
    // Remembering the lambda keyed on the callback and index keeps the same click handler across
    // recompositions until either changes.
    val onClick = remember(onOpenLightbox, i) { { onOpenLightbox(i) } }
    AsyncImage(
        model = url,
        contentDescription = attr.name,
        modifier = Modifier
            .width(136.dp)
            .height(96.dp)
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick),
        contentScale = ContentScale.Crop,
    )
}
