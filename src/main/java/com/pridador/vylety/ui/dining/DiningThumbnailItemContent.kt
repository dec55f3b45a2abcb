/*
 * Draws one cropped 136×96 dp thumbnail with rounded corners from a list of dining images, loaded
 * by Coil, and reports the thumbnail's position when tapped.
 */
package com.pridador.vylety.ui.dining

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.pridador.vylety.data.model.DiningImage
import com.pridador.vylety.data.model.DiningItem

/** Miniatúra obrázka podniku; na klik otvorí lightbox na jej indexe. */
@Composable
fun LazyItemScope.DiningThumbnailItemContent(
    items: List<DiningImage>,
    spot: DiningItem,
    onOpenLightbox: (Int) -> Unit,
    stripIndex: Int,
) {
    // stripIndex must be a valid index into items, or List.get throws.
    val im = items[stripIndex]
    // A null or blank URL draws nothing. Other thumbnails still pass their position in the full
    // items list to onOpenLightbox.
    if (im.url.isNullOrBlank()) return
    AsyncImage(
        model = im.url,
        contentDescription = spot.name,
        modifier = Modifier
            .width(136.dp)
            .height(96.dp)
            .clip(RoundedCornerShape(12.dp))
            .clickable { onOpenLightbox(stripIndex) },
        contentScale = ContentScale.Crop,
    )
}
