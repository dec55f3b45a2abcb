/*
 * Shows a trip's attractions in three sub-views: an overview with a tap-to-open map, a list sorted
 * by name or by distance from the device, and a swipeable catalog of full details. The current
 * sub-view and Back history live in saved state. openSubView is the only way forward; it records
 * the sub-view being left in a comma-separated history string that the Back handler pops. A target
 * id from outside opens the catalog on that attraction and marks it as opened directly, so Back
 * returns to the overview. Location is read only when distance sorting turns on or a permission
 * request returns.
 */
package com.pridador.vylety.ui.attractions

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.pridador.vylety.data.model.AttractionItem
import com.pridador.vylety.ui.HtmlContent
import com.pridador.vylety.ui.ImageLightbox
import com.pridador.vylety.ui.MapMarker
import com.pridador.vylety.ui.MapPage
import com.pridador.vylety.ui.detailHead
import com.pridador.vylety.ui.home.HomeScreenComposableSingletons
import com.pridador.vylety.ui.openUrl
import java.util.Locale

/**
 * Atrakce cesty: přehled s mapou, seznam a katalog. [targetAttractionId] (z přehledu, itineráře
 * nebo odkazu) otevře katalog přímo na atrakci. Samostatná atrakce ([isStandalone]) má jen
 * katalog a zpět ji zavře.
 */
@Composable
fun AttractionsScreen(
    attractions: List<AttractionItem>,
    googleMapsApiKey: String,
    isStandalone: Boolean,
    targetAttractionId: Int?,
    onTargetConsumed: () -> Unit,
    onClose: () -> Unit = {},
) {
    val context = LocalContext.current
    // Standalone mode starts in the catalog and stays there; otherwise the screen starts on the
    // overview.
    val subView = rememberSaveable { mutableStateOf(if (isStandalone) AttractionSubView.CATALOG else AttractionSubView.OVERVIEW) }
    // Back history as comma-separated enum names, oldest first, kept as a String for
    // rememberSaveable. Example: OVERVIEW, then LIST, then CATALOG leaves "OVERVIEW,LIST".
    val subHistoryRaw = rememberSaveable { mutableStateOf("") }
    // True while the catalog was reached directly (standalone, or through targetAttractionId).
    // Back then skips the history and goes to the overview.
    val openedDirectlyToCatalog = rememberSaveable { mutableStateOf(isStandalone) }
    // Id the catalog opens on: the first attraction's id, or 0 when there are none.
    val catalogTargetId = rememberSaveable { mutableIntStateOf(attractions.firstOrNull()?.attractionId ?: 0) }
    var sortByDistance by rememberSaveable { mutableStateOf(false) }
    // Location and GPS status use plain remember, not saved state, so after recreation they
    // restart at CHECKING and null until re-read.
    var gpsStatus by remember { mutableStateOf(GpsStatus.CHECKING) }
    var location by remember { mutableStateOf<Location?>(null) }
    // The callback re-reads the location whatever was granted. If both permissions were denied,
    // locationStatus reports NO_PERMISSION again.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        location = lastKnownLocation(context)
        gpsStatus = locationStatus(context, location)
    }

    // Keyed on the target, so each new id reruns the effect. openSubView clears
    // openedDirectlyToCatalog, so setting the flag back to true must come after that call. The
    // caller then hears the id was consumed.
    LaunchedEffect(targetAttractionId) {
        if (targetAttractionId != null) {
            openSubView(isStandalone, openedDirectlyToCatalog, catalogTargetId, subView, subHistoryRaw, AttractionSubView.CATALOG, targetAttractionId)
            openedDirectlyToCatalog.value = true
            onTargetConsumed()
        }
    }
    // Each switch to distance sorting re-reads the location; switching back keeps the old value.
    LaunchedEffect(sortByDistance) {
        if (sortByDistance) {
            location = lastKnownLocation(context)
            gpsStatus = locationStatus(context, location)
        }
    }
    // Enabled only where Back has somewhere to go inside this screen. On a non-standalone
    // overview, Back passes to the next handler.
    BackHandler(enabled = isStandalone || subView.value != AttractionSubView.OVERVIEW) {
        val history = subHistoryRaw.value.split(',').filter { it.isNotBlank() }
        when {
            isStandalone -> onClose()
            // A direct opening or an empty history sends Back to the overview and wipes the
            // history.
            openedDirectlyToCatalog.value || history.isEmpty() -> {
                openedDirectlyToCatalog.value = false
                subHistoryRaw.value = ""
                subView.value = AttractionSubView.OVERVIEW
            }
            else -> {
                subView.value = AttractionSubView.valueOf(history.last())
                subHistoryRaw.value = history.dropLast(1).joinToString(",")
            }
        }
    }

    // This return comes after the effects and the Back handler, so those are always set up. It
    // also guarantees that attractions.first() in the Katalog button has an element.
    if (attractions.isEmpty()) {
        Text("K této cestě nejsou žádné atrakce.", modifier = Modifier.padding(16.dp))
        return
    }
    when (subView.value) {
        AttractionSubView.OVERVIEW -> Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Atrakce (${attractions.size})", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            // Attractions missing either coordinate get no marker. Each marker carries the
            // attraction id, which the page hands back on tap.
            val markers = attractions.mapNotNull { a -> a.latDouble?.let { lat -> a.lonDouble?.let { MapMarker(lat, it, a.name, a.attractionId) } } }
            // The map needs at least one marker, because the page's script centers on the first
            // place, and it also needs a nonblank API key.
            if (markers.isNotEmpty() && googleMapsApiKey.isNotBlank()) {
                // WebView calls JavaScript interface methods on a background thread, not the main
                // one. A main-looper Handler, remembered across recompositions, goes to the bridge
                // along with the lambda that opens the catalog on an id.
                val handler = remember { Handler(Looper.getMainLooper()) }
                MapPage(
                    apiKey = googleMapsApiKey,
                    markers = markers,
                    bridgeName = "AndroidBridge",
                    bridgeMethod = "openAttraction",
                    bridge = AttractionsMapJsBridge(handler) { id ->
                        openSubView(isStandalone, openedDirectlyToCatalog, catalogTargetId, subView, subHistoryRaw, AttractionSubView.CATALOG, id)
                    },
                    client = AttractionsMapWebViewClient { context.openUrl(it) },
                    chromeClient = AttractionsMapConsoleClient(),
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = {
                    openSubView(isStandalone, openedDirectlyToCatalog, catalogTargetId, subView, subHistoryRaw, AttractionSubView.LIST, catalogTargetId.intValue)
                }) { Text("Seznam") }
                // Katalog always starts at the first attraction, replacing any earlier catalog
                // position.
                OutlinedButton(onClick = {
                    openSubView(isStandalone, openedDirectlyToCatalog, catalogTargetId, subView, subHistoryRaw, AttractionSubView.CATALOG, attractions.first().attractionId)
                }) { Text("Katalog") }
            }
        }
        AttractionSubView.LIST -> {
            // Each attraction is paired with its distance in meters, which is null when there is
            // no location or the attraction lacks coordinates.
            val pairs = attractions.map { a ->
                a to location?.let { loc ->
                    a.latDouble?.let { lat -> a.lonDouble?.let { lon -> distanceMeters(loc, lat, lon) } }
                }
            }
            // PairSecondComparator is used only when distance sorting is chosen and a location
            // exists. Otherwise the attractions themselves are ordered with
            // AttractionNameComparator.
            val sorted = if (sortByDistance && location != null) {
                pairs.sortedWith(PairSecondComparator())
            } else {
                pairs.sortedWith(compareBy(AttractionNameComparator<Any>()) { it.first })
            }
            val sortedAttractions = sorted.map { it.first }
            Column(Modifier.fillMaxSize()) {
                Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(selected = !sortByDistance, onClick = { sortByDistance = false }, label = { Text("Podle názvu") })
                    FilterChip(selected = sortByDistance, onClick = { sortByDistance = true }, label = { Text("Podle vzdálenosti") })
                }
                // The status line appears only in distance mode. CHECKING lasts until a location
                // read, NO_PERMISSION offers the request, and READY shows nothing.
                if (sortByDistance) {
                    when (gpsStatus) {
                        GpsStatus.CHECKING -> Text("Zjišťuji polohu…", modifier = Modifier.padding(horizontal = 16.dp))
                        GpsStatus.NO_PERMISSION -> TextButton(onClick = {
                            permissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
                        }, modifier = Modifier.padding(horizontal = 8.dp)) { Text("Povolit přístup k poloze") }
                        GpsStatus.UNAVAILABLE -> Text("Poloha není dostupná.", modifier = Modifier.padding(horizontal = 16.dp))
                        GpsStatus.READY -> Unit
                    }
                }
                LazyColumn(Modifier.fillMaxSize()) {
                    // Keys, content types and item content all receive the same sorted order, so
                    // position i means the same attraction in each.
                    items(
                        count = sortedAttractions.size,
                        key = AttractionsItemKey({ it.attractionId }, sortedAttractions),
                        contentType = AttractionsItemContentType(AttractionsItemNoKey, sortedAttractions),
                        itemContent = AttractionsListItemContent(sorted, isStandalone, openedDirectlyToCatalog, catalogTargetId, subView, subHistoryRaw),
                    )
                }
            }
        }
        AttractionSubView.CATALOG -> {
            // An id not in the list gives -1, which becomes page 0. Example: ids [5, 9, 12] with
            // target 12 give page 2.
            val start = attractions.indexOfFirst { it.attractionId == catalogTargetId.intValue }.coerceAtLeast(0)
            val pagerState = rememberPagerState(initialPage = start) { attractions.size }
            // rememberPagerState uses initialPage only the first time, so a target change while
            // the catalog stays open is applied by this scroll.
            LaunchedEffect(catalogTargetId.intValue) { pagerState.scrollToPage(start) }
            Column(Modifier.fillMaxSize()) {
                if (isStandalone) {
                    TextButton(onClick = onClose, modifier = Modifier.padding(horizontal = 8.dp), content = HomeScreenComposableSingletons.closeLabel)
                }
                HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
                    AttractionDetail(attractions[page])
                }
            }
        }
    }
}

/**
 * Opens [target], remembering the current sub-view for Back (a standalone attraction keeps no
 * history); the catalog opens on [targetId].
 */
internal fun openSubView(
    isStandalone: Boolean,
    openedDirectlyToCatalog: MutableState<Boolean>,
    catalogTargetId: MutableIntState,
    subView: MutableState<AttractionSubView>,
    subHistoryRaw: MutableState<String>,
    target: AttractionSubView,
    targetId: Int,
) {
    // Only the catalog takes an id; other targets leave catalogTargetId unchanged.
    if (target == AttractionSubView.CATALOG) catalogTargetId.intValue = targetId
    // Only a real change of sub-view is recorded, and a standalone screen records nothing. The
    // blank filter keeps the first entry from starting with a comma.
    if (!isStandalone && subView.value != target) {
        subHistoryRaw.value = listOf(subHistoryRaw.value, subView.value.name).filter { it.isNotBlank() }.joinToString(",")
    }
    // Any forward move ends direct-open mode so Back uses the history again. Callers that open
    // directly set the flag after this call.
    openedDirectlyToCatalog.value = false
    subView.value = target
}

/** One attraction of the list: name, place, price, opening hours and distance. */
@Composable
internal fun AttractionListTile(
    attraction: AttractionItem,
    distanceMeters: Double?,
    onPrimaryClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The whole card is the click target. Place, opening hours and distance lines appear only when
    // present, while the price line is always drawn.
    Card(onClick = onPrimaryClick, modifier = modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text(attraction.name, fontWeight = FontWeight.Bold)
            attraction.nazevMista?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            Text(priceText(attraction), style = MaterialTheme.typography.bodySmall)
            attraction.openingHours?.takeIf { it.isNotBlank() }?.let { Text("Otevřeno: $it", style = MaterialTheme.typography.bodySmall) }
            distanceMeters?.let { Text(distanceText(it), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary) }
        }
    }
}

@Composable
private fun AttractionDetail(attr: AttractionItem) {
    val context = LocalContext.current
    // Index of the image shown full screen, or null while the lightbox is closed.
    var lightboxIndex by remember { mutableStateOf<Int?>(null) }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        detailHead(attr.mainImageUrl, attr.name, attr.nazevMista, attr.perex)
        // The HTML body's client gets a lambda that opens a URL in another app.
        attr.contentMain?.takeIf { it.isNotBlank() }?.let { html ->
            item { HtmlContent(html, AttractionDetailWebViewClient { context.openUrl(it) }) }
        }
        // Label and value pairs. Pairs with a null or blank value are dropped below, including the
        // price when priceText returns an empty string. Visit time falls back to duration.
        val facts = listOf(
            "Praktické informace" to attr.practicalInfo,
            "Doporučení" to attr.recommendation,
            "Doprava" to attr.transportInfo,
            "Otevírací doba" to attr.openingHours,
            "Doba návštěvy" to (attr.visitTime ?: attr.duration),
            "Vstupné" to priceText(attr),
        )
        facts.filter { !it.second.isNullOrBlank() }.forEach { (label, value) ->
            item {
                Text(label, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold)
                Text(value.orEmpty())
            }
        }
        attr.websiteUrl?.takeIf { it.isNotBlank() }?.let { url ->
            item { OutlinedButton(onClick = { context.openUrl(url) }) { Text("Web") } }
        }
        if (attr.images.isNotEmpty()) {
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The key lambda joins the image id and its position, so two images sharing an
                    // id still get distinct keys.
                    items(
                        count = attr.images.size,
                        key = AttractionDetailIndexedKey({ i, img -> "${img.imageId}_$i" }, attr.images),
                        contentType = AttractionDetailIndexedContentType(attr.images),
                    ) { i -> AttractionThumbnail(attr.images, attr, { lightboxIndex = it }, i) }
                }
            }
        }
        // Each itinerary occurrence becomes a line of day name, date and start time joined by " •
        // ", with missing or blank parts skipped. take(5) turns "09:30:00" into "09:30".
        if (attr.occurrences.isNotEmpty()) {
            item { Text("V itineráři", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold) }
            attr.occurrences.forEach { occ ->
                item { Text(listOfNotNull(occ.dayName, occ.date, occ.startTime?.take(5)).filter { it.isNotBlank() }.joinToString(" • ")) }
            }
        }
    }
    // The lightbox is drawn outside the list and gets only images that have a URL. Closing it
    // resets the index to null.
    lightboxIndex?.let { index ->
        ImageLightbox(attr.images.mapNotNull { it.url }, index, { lightboxIndex = null }, ::scrollToNextPage, ::scrollToPrevPage)
    }
}

/**
 * A blank raw price gives an empty string, and a parsed price of exactly 0 reads as free entry.
 * Otherwise the price gets two decimals plus the currency, trimmed so a missing currency leaves no
 * trailing space: 150.0 with CZK gives "150.00 CZK". Locale.ROOT keeps a dot as the decimal
 * separator.
 */
private fun priceText(attr: AttractionItem): String = when {
    attr.entryPriceRaw.isNullOrBlank() -> ""
    attr.entryPriceDouble == 0.0 -> "Vstup zdarma"
    else -> String.format(Locale.ROOT, "%.2f %s", attr.entryPriceDouble, attr.currency.orEmpty()).trim()
}

/**
 * Below 1000 m the value is truncated to whole meters; from 1000 m it shows kilometers with one
 * decimal. Example: 850.7 gives "850 m" and 1234.0 gives "1.2 km".
 */
private fun distanceText(meters: Double): String =
    if (meters < 1000) "${meters.toInt()} m" else String.format(Locale.ROOT, "%.1f km", meters / 1000)

/**
 * Location.distanceBetween writes the distance in meters into the first array slot.
 */
private fun distanceMeters(from: Location, lat: Double, lon: Double): Double {
    val result = FloatArray(1)
    Location.distanceBetween(from.latitude, from.longitude, lat, lon, result)
    return result[0].toDouble()
}

/**
 * Either fine or coarse location permission is enough.
 */
private fun hasLocationPermission(context: Context): Boolean =
    listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).any {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

/**
 * Permission is checked first, so a denied permission reads as NO_PERMISSION even though the
 * location is then null too.
 */
private fun locationStatus(context: Context, location: Location?): GpsStatus = when {
    !hasLocationPermission(context) -> GpsStatus.NO_PERMISSION
    location == null -> GpsStatus.UNAVAILABLE
    else -> GpsStatus.READY
}

/** The newest last-known fix of the device's providers, or null without permission or fix. */
@SuppressLint("MissingPermission")
private fun lastKnownLocation(context: Context): Location? {
    if (!hasLocationPermission(context)) return null
    // A missing or differently typed service also gives null.
    val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
    // Only enabled providers are asked. runCatching skips a provider that throws without losing
    // the others, and the location with the latest time wins; no providers or no locations give
    // null.
    return manager.getProviders(true).mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }.maxByOrNull { it.time }
}
