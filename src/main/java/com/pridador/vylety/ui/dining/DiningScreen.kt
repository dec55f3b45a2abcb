/*
 * Shows a trip's dining spots as a map with markers and a list of cards, and swaps the whole
 * screen for one spot's detail while openedIndex holds that spot's position in spots. The position
 * is saved across configuration changes. A list card, a map marker or an outside target id sets
 * it, and Back or the detail's back button clears it. The detail page has the shared head, HTML
 * body, opening hours, practical info, a website button and a thumbnail row that opens the image
 * lightbox.
 */
package com.pridador.vylety.ui.dining

import android.os.Handler
import android.os.Looper
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pridador.vylety.data.model.DiningItem
import com.pridador.vylety.ui.HtmlContent
import com.pridador.vylety.ui.ImageLightbox
import com.pridador.vylety.ui.MapMarker
import com.pridador.vylety.ui.MapPage
import com.pridador.vylety.ui.detailHead
import com.pridador.vylety.ui.openUrl

/** Stravování: mapa a seznam podniků, detail podniku. [targetDiningId] otevře jeho detail. */
@Composable
fun DiningScreen(
    spots: List<DiningItem>,
    googleMapsApiKey: String,
    targetDiningId: Int?,
    onTargetConsumed: () -> Unit,
) {
    val context = LocalContext.current
    // Position in spots of the open detail, null while the list is shown.
    var openedIndex by rememberSaveable { mutableStateOf<Int?>(null) }
    // An id not among the spots leaves the list showing, but the target is still reported as
    // consumed.
    LaunchedEffect(targetDiningId) {
        if (targetDiningId != null) {
            spots.indexOfFirst { it.diningId == targetDiningId }.takeIf { it >= 0 }?.let { openedIndex = it }
            onTargetConsumed()
        }
    }
    // Back is taken only while a detail is open, and it returns to the list.
    BackHandler(enabled = openedIndex != null) { openedIndex = null }

    if (spots.isEmpty()) {
        Text("K této cestě nejsou žádné podniky.", modifier = Modifier.padding(16.dp))
        return
    }
    // The detail replaces the list. getOrNull keeps a saved position past the end of a shorter
    // list from throwing.
    openedIndex?.let { index ->
        spots.getOrNull(index)?.let { DiningDetail(it) { openedIndex = null } }
        return
    }
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The marker id is the spot's position in spots, not its diningId. mapIndexedNotNull keeps
        // the original positions: with spots 0 to 3 and spot 2 lacking coordinates, the markers
        // carry 0, 1 and 3.
        val markers = spots.mapIndexedNotNull { i, s -> s.latDouble?.let { lat -> s.lonDouble?.let { MapMarker(lat, it, s.name, i) } } }
        // The map needs at least one marker, since the page centers on the first, and a nonblank
        // key.
        if (markers.isNotEmpty() && googleMapsApiKey.isNotBlank()) {
            item {
                // The bridge's lambda opens a spot only for an index inside spots and ignores any
                // other value.
                val handler = remember { Handler(Looper.getMainLooper()) }
                MapPage(
                    apiKey = googleMapsApiKey,
                    markers = markers,
                    bridgeName = "AndroidBridge",
                    bridgeMethod = "openSpot",
                    bridge = MapSpotBridge(handler) { idx -> if (idx in spots.indices) openedIndex = idx },
                    client = ExternalLinkWebViewClient { context.openUrl(it) },
                    chromeClient = MapConsoleClient(),
                )
            }
        }
        items(spots.size) { index ->
            val spot = spots[index]
            Card(onClick = { openedIndex = index }, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                Column(Modifier.padding(12.dp)) {
                    Text(spot.name, fontWeight = FontWeight.Bold)
                    // Type and consumption share one line joined by " • "; the line is left out
                    // when both are missing or blank.
                    listOfNotNull(spot.type, spot.consumption).filter { it.isNotBlank() }.takeIf { it.isNotEmpty() }?.let {
                        Text(it.joinToString(" • "), style = MaterialTheme.typography.bodySmall)
                    }
                    spot.openingHours?.takeIf { it.isNotBlank() }?.let { Text("Otevřeno: $it", style = MaterialTheme.typography.bodySmall) }
                    spot.nazevMista?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                }
            }
        }
    }
}

@Composable
private fun DiningDetail(spot: DiningItem, onBack: () -> Unit) {
    val context = LocalContext.current
    var lightboxIndex by remember { mutableStateOf<Int?>(null) }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // This button clears openedIndex just like the system Back handler.
        item { TextButton(onClick = onBack) { Text("Zpět") } }
        // The subtitle joins type, consumption and place. If all are missing, detailHead drops the
        // resulting empty string.
        detailHead(spot.mainImageUrl, spot.name, listOfNotNull(spot.type, spot.consumption, spot.nazevMista).filter { it.isNotBlank() }.joinToString(" • "), spot.perex)
        spot.contentMain?.takeIf { it.isNotBlank() }?.let { html ->
            item { HtmlContent(html, DetailLinkWebViewClient { context.openUrl(it) }) }
        }
        spot.openingHours?.takeIf { it.isNotBlank() }?.let { item { Text("Otevírací doba: $it") } }
        spot.practicalInfo?.takeIf { it.isNotBlank() }?.let {
            item {
                Text("Praktické informace", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold)
                Text(it)
            }
        }
        spot.websiteUrl?.takeIf { it.isNotBlank() }?.let { url ->
            item { OutlinedButton(onClick = { context.openUrl(url) }) { Text("Web") } }
        }
        if (spot.images.isNotEmpty()) {
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The key lambda uses the position alone, so repeated image ids cannot clash.
                    items(
                        count = spot.images.size,
                        key = IndexedItemKey({ i, _ -> i }, spot.images),
                        contentType = IndexedItemContentType(spot.images),
                    ) { i -> DiningThumbnailItemContent(spot.images, spot, { lightboxIndex = it }, i) }
                }
            }
        }
    }
    // Only images with a URL reach the lightbox; closing it clears the index.
    lightboxIndex?.let { index ->
        ImageLightbox(spot.images.mapNotNull { it.url }, index, { lightboxIndex = null }, ::scrollToNextPage, ::scrollToPrevPage)
    }
}
