/*
 * Provides shared Compose pieces for the detail screens: a WebView that renders HTML text and a
 * WebView map page that draws markers with the Google Maps JavaScript API and reports taps through
 * a JavaScript interface. It also provides a full-screen image pager dialog and the lazy-list
 * items that head a detail page. Callers supply the WebView clients, the bridge object and the
 * page-scrolling functions, so link handling, tap handling and paging are decided outside these
 * functions. The map page needs at least one marker, since its script centers on the first place.
 */
package com.pridador.vylety.ui

import android.annotation.SuppressLint
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.pridador.vylety.ui.home.HomeScreenComposableSingletons
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** HTML text of an attraction or a dining spot; links go through [client]. */
@Composable
fun HtmlContent(html: String, client: WebViewClient) {
    // The WebView is built once in factory, and update loads the HTML with a null base URL, again
    // on later recompositions. JavaScript stays at WebView's default, which is off.
    AndroidView(
        factory = { context -> WebView(context).apply { webViewClient = client } },
        update = { it.loadDataWithBaseURL(null, html, "text/html", "utf-8", null) },
        modifier = Modifier.fillMaxWidth()
    )
}

/** A map marker: its position, its title and the id the page hands back when it is tapped. */
data class MapMarker(val lat: Double, val lon: Double, val title: String, val id: Int)

/**
 * Map page with the trip's places as markers (Google Maps JavaScript API with the bundle's key);
 * a tapped marker calls `[bridgeName].[bridgeMethod](id)`.
 */
@SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
@Composable
fun MapPage(
    apiKey: String,
    markers: List<MapMarker>,
    bridgeName: String,
    bridgeMethod: String,
    bridge: Any,
    client: WebViewClient,
    chromeClient: WebChromeClient,
    modifier: Modifier = Modifier,
) {
    /**
     * The markers become a JSON array whose text is pasted into the script as a JavaScript
     * literal, with JSON encoding quoting and escaping each title. Example: MapMarker(50.1, 14.4,
     * "Hrad", 7) becomes {"lat":50.1,"lng":14.4,"title":"Hrad","id":7}.
     */
    val places = buildJsonArray {
        // The key is lng rather than lon because Google Maps reads {lat, lng} objects, which lets
        // places[0] serve directly as the map center.
        markers.forEach { m ->
            add(buildJsonObject { put("lat", m.lat); put("lng", m.lon); put("title", m.title); put("id", m.id) })
        }
    }
    /**
     * initMap starts at zoom 11 on the first place. With two or more places, fitBounds then sets
     * the view to show every marker, while a single place keeps zoom 11. Each marker's click calls
     * the bridge method with that place's id. The API script loads async and calls initMap by name
     * when ready.
     */
    val html = """
        <!DOCTYPE html><html><head><meta name="viewport" content="width=device-width, initial-scale=1">
        <style>html,body,#map{height:100%;margin:0}</style></head><body><div id="map"></div>
        <script>
        var places = $places;
        function initMap() {
          var map = new google.maps.Map(document.getElementById('map'), {zoom: 11, center: places[0]});
          var bounds = new google.maps.LatLngBounds();
          places.forEach(function (p) {
            var marker = new google.maps.Marker({position: {lat: p.lat, lng: p.lng}, map: map, title: p.title});
            marker.addListener('click', function () { $bridgeName.$bridgeMethod(p.id); });
            bounds.extend(marker.getPosition());
          });
          if (places.length > 1) map.fitBounds(bounds);
        }
        </script>
        <script async src="https://maps.googleapis.com/maps/api/js?key=$apiKey&callback=initMap"></script>
        </body></html>
    """.trimIndent()
    /**
     * update loads the page with maps.googleapis.com as its base URL. The view has a fixed 280 dp
     * height, applied after the caller's modifier.
     */
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                // Without this, neither the inline script nor the Maps API script would run.
                settings.javaScriptEnabled = true
                webViewClient = client
                webChromeClient = chromeClient
                // Exposes bridge to the page as a global object named bridgeName, which is how the
                // marker listener's bridgeName.bridgeMethod(id) resolves. It is registered in
                // factory, before update loads the page, because WebView makes an added interface
                // visible only after the next load.
                addJavascriptInterface(bridge, bridgeName)
            }
        },
        update = { it.loadDataWithBaseURL("https://maps.googleapis.com/", html, "text/html", "utf-8", null) },
        modifier = modifier.fillMaxWidth().height(280.dp)
    )
}

/** Full-screen image pager with previous / next arrows, opened on [startIndex]. */
@Composable
fun ImageLightbox(
    urls: List<String>,
    startIndex: Int,
    onDismiss: () -> Unit,
    scrollToNext: suspend (PagerState, Int) -> Unit,
    scrollToPrev: suspend (PagerState, Int) -> Unit,
) {
    // The start page is clamped into the list. The lower bound of 0 keeps the range valid when
    // urls is empty, where coerceIn would throw for 0..-1. Example: 3 urls and startIndex 7 give
    // page 2.
    val pagerState = rememberPagerState(initialPage = startIndex.coerceIn(0, (urls.size - 1).coerceAtLeast(0))) { urls.size }
    val scope = rememberCoroutineScope()
    // Turning off the platform default width lets the dialog cover the whole screen, with black
    // behind the images.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
                AsyncImage(model = urls[page], contentDescription = null, contentScale = ContentScale.Fit, modifier = Modifier.fillMaxSize())
            }
            IconButton(onClick = onDismiss, modifier = Modifier.align(Alignment.TopEnd), content = HomeScreenComposableSingletons.whiteCloseIcon)
            Row(Modifier.align(Alignment.BottomCenter).padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                // Each arrow hands the caller's scroll function the pager and the adjacent page.
                // Each arrow is disabled at its end, so the target stays within 0..lastIndex.
                IconButton(
                    onClick = { scope.launch { scrollToPrev(pagerState, pagerState.currentPage - 1) } },
                    enabled = pagerState.currentPage > 0
                ) {
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "Předchozí", tint = Color.White)
                }
                // One-based counter, e.g. the third of five images reads 3 / 5.
                Text("${pagerState.currentPage + 1} / ${urls.size}", color = Color.White)
                IconButton(
                    onClick = { scope.launch { scrollToNext(pagerState, pagerState.currentPage + 1) } },
                    enabled = pagerState.currentPage < urls.lastIndex
                ) {
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "Další", tint = Color.White)
                }
            }
        }
    }
}

/** The head of an attraction's or a dining spot's detail: main image, name, subtitle and perex. */
fun LazyListScope.detailHead(imageUrl: String?, name: String, subtitle: String?, perex: String?) {
    // Each part is its own lazy-list item. A null or blank image URL, subtitle or perex leaves
    // that part out, so callers may pass empty strings.
    imageUrl?.takeIf { it.isNotBlank() }?.let { url ->
        item {
            AsyncImage(
                model = url,
                contentDescription = name,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxWidth().height(180.dp).clip(RoundedCornerShape(16.dp))
            )
        }
    }
    // Name and subtitle share one item, so they scroll together.
    item {
        Text(name, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        subtitle?.takeIf { it.isNotBlank() }?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
    }
    perex?.takeIf { it.isNotBlank() }?.let { item { Text(it, fontWeight = FontWeight.Medium) } }
}
