package com.pridador.vylety.ui.documents

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Hotel
import androidx.compose.material.icons.filled.HealthAndSafety
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.pridador.vylety.data.model.DocumentItem
import com.pridador.vylety.data.model.TripBundleResponse
import com.pridador.vylety.showDocumentsSnackbar
import com.pridador.vylety.ui.MainViewModel
import java.io.File
import java.util.Locale
import kotlinx.coroutines.launch

/** Dokumenty cesty po kategoriích, s prohlížečem PDF a obrázků a offline stavem. */
@Composable
fun DocumentsScreen(
    bundle: TripBundleResponse?,
    viewModel: MainViewModel,
    snackbarHostState: SnackbarHostState,
) {
    val syncState by viewModel.documentSyncState.collectAsState()
    var openIndex by remember { mutableStateOf<Int?>(null) }
    val documents = bundle?.documents
    var globalIndex = 0
    val categories = if (documents == null) emptyList() else listOf(
        Triple("personal", "Osobní", Icons.Default.Person) to documents.personal,
        Triple("trip", "Cesta", Icons.Default.Description) to documents.trip,
        Triple("accommodation", "Ubytování", Icons.Default.Hotel) to documents.accommodation,
        Triple("insurance", "Pojištění", Icons.Default.HealthAndSafety) to documents.insurance,
    ).mapIndexed { i, (meta, docs) ->
        DocumentCategoryUi(meta.first, meta.second, meta.third, CATEGORY_ACCENTS[i], docs.map { IndexedDocument(it, globalIndex++) })
    }.filter { it.docs.isNotEmpty() }
    val allDocs = categories.flatMap { it.docs }

    openIndex?.let { start ->
        BackHandler { openIndex = null }
        DocumentViewer(allDocs.map { it.doc }, start, viewModel, snackbarHostState) { openIndex = null }
        return
    }
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        when {
            bundle?.trip == null -> item(content = ComposableSingletonsDocumentsScreenKt.noTripCard)
            else -> {
                if (bundle.trip.isStorageOffline) item(content = ComposableSingletonsDocumentsScreenKt.storageOfflineCard)
                if (allDocs.isEmpty()) item(content = ComposableSingletonsDocumentsScreenKt.noDocumentsCard)
            }
        }
        if (syncState.isSyncing && syncState.tripId == bundle?.trip?.idCesty && syncState.totalCount > 0) {
            item {
                Column(Modifier.padding(horizontal = 16.dp)) {
                    Text("Stahuji dokumenty offline: ${syncState.downloadedCount} / ${syncState.totalCount}")
                    LinearProgressIndicator(
                        progress = { syncState.downloadedCount.toFloat() / syncState.totalCount },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        }
        categories.forEach { category ->
            item {
                Row(Modifier.padding(start = 16.dp, end = 16.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(category.icon, contentDescription = null, tint = category.accent)
                    Spacer(Modifier.width(8.dp))
                    Text(category.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                }
            }
            category.docs.forEach { indexed ->
                item(key = "${category.id}_${indexed.doc.documentId}") {
                    val cached = indexed.doc.documentId in syncState.cachedDocIds || viewModel.isDocumentCached(indexed.doc)
                    Card(onClick = { openIndex = indexed.globalIndex }, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(indexed.doc.effectiveName, fontWeight = FontWeight.Bold)
                                indexed.doc.entityName?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                                Text(fileSizeText(indexed.doc.fileSize), style = MaterialTheme.typography.bodySmall)
                            }
                            if (cached) {
                                Icon(Icons.Default.CheckCircle, contentDescription = "Offline", tint = Color(0xFF059669))
                            } else {
                                ComposableSingletonsDocumentsScreenKt.downloadIcon()
                            }
                        }
                    }
                }
            }
        }
    }
}

private val CATEGORY_ACCENTS = listOf(Color(0xFF2563EB), Color(0xFF059669), Color(0xFFD97706), Color(0xFFDC2626))

/** Card of an empty or unavailable document list. */
@Composable
fun EmptyDocumentsCard(icon: ImageVector, title: String, text: String) {
    Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(40.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

private fun fileSizeText(bytes: Long): String = when {
    bytes <= 0 -> ""
    bytes < 1024 -> "$bytes B"
    bytes < 1024 * 1024 -> String.format(Locale.ROOT, "%.0f kB", bytes / 1024.0)
    else -> String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0))
}

@Composable
private fun DocumentViewer(
    docs: List<DocumentItem>,
    startIndex: Int,
    viewModel: MainViewModel,
    snackbarHostState: SnackbarHostState,
    onClose: () -> Unit,
) {
    val pagerState = rememberPagerState(initialPage = startIndex) { docs.size }
    val scope = rememberCoroutineScope()
    val activeIndex = pagerState.currentPage
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.primary).padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClose, content = ComposableSingletonsDocumentsScreenKt.backIcon)
            Text(docs[activeIndex].effectiveName, color = Color.White, modifier = Modifier.weight(1f), maxLines = 1)
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(
                onClick = { scope.launch { scrollToPreviousPage(pagerState, activeIndex) } },
                enabled = activeIndex > 0,
                content = ComposableSingletonsDocumentsScreenKt.previousDocumentIcon
            )
            Text("${activeIndex + 1} / ${docs.size}", modifier = Modifier.weight(1f))
            IconButton(
                onClick = { scope.launch { scrollToNextPage(pagerState, activeIndex) } },
                enabled = activeIndex < docs.lastIndex,
                content = ComposableSingletonsDocumentsScreenKt.nextDocumentIcon
            )
        }
        HorizontalPager(state = pagerState, modifier = Modifier.weight(1f), userScrollEnabled = false) { page ->
            DocumentPage(docs[page], viewModel, snackbarHostState)
        }
    }
}

@Composable
private fun DocumentPage(doc: DocumentItem, viewModel: MainViewModel, snackbarHostState: SnackbarHostState) {
    val scope = rememberCoroutineScope()
    var file by remember(doc) { mutableStateOf<File?>(null) }
    var error by remember(doc) { mutableStateOf<String?>(null) }
    var attempt by remember(doc) { mutableIntStateOf(0) }
    LaunchedEffect(doc, attempt) {
        viewModel.fetchDocumentFile(doc) { f, e ->
            file = f
            error = e
        }
    }
    Column(Modifier.fillMaxSize().padding(8.dp)) {
        OutlinedButton(
            onClick = {
                viewModel.saveDocumentToDownloads(doc) { _, message ->
                    message?.let { scope.launch { showDocumentsSnackbar(snackbarHostState, it) } }
                }
            },
            content = ComposableSingletonsDocumentsScreenKt.saveToDownloadsLabel
        )
        val current = file
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            when {
                error != null -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    ComposableSingletonsDocumentsScreenKt.errorCloseIcon()
                    Text(error.orEmpty(), color = MaterialTheme.colorScheme.error)
                    Button(onClick = { error = null; attempt++ }, content = ComposableSingletonsDocumentsScreenKt.retryLabel)
                }
                current == null -> CircularProgressIndicator()
                doc.previewKind == "pdf" -> PdfView(current)
                doc.previewKind == "image" -> AsyncImage(model = current, contentDescription = doc.effectiveName, modifier = Modifier.fillMaxSize())
                else -> Text("Náhled tohoto souboru není k dispozici. Uložte si ho do Stažených souborů.")
            }
        }
    }
}

@Composable
private fun PdfView(file: File) {
    var pageIndex by remember(file) { mutableIntStateOf(0) }
    var pageCount by remember(file) { mutableIntStateOf(0) }
    var zoom by remember(file) { mutableFloatStateOf(1f) }
    var error by remember(file) { mutableStateOf<String?>(null) }
    val renderedBitmap = remember(file) { mutableStateOf<Bitmap?>(null) }
    var attempt by remember(file) { mutableIntStateOf(0) }
    DisposableEffect(file) { RenderedBitmapDisposer(renderedBitmap) }
    LaunchedEffect(file, pageIndex, attempt) {
        renderPdfPage(file, pageIndex).fold(
            onSuccess = { (count, bitmap) ->
                pageCount = count
                renderedBitmap.value = bitmap
                error = null
            },
            onFailure = { error = "PDF se nepodařilo zobrazit: ${it.localizedMessage ?: "neznámá chyba"}" }
        )
    }
    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { pageIndex-- }, enabled = pageIndex > 0, content = ComposableSingletonsDocumentsScreenKt.previousPageIcon)
            Text(if (pageCount > 0) "${pageIndex + 1} / $pageCount" else "")
            IconButton(onClick = { pageIndex++ }, enabled = pageIndex < pageCount - 1, content = ComposableSingletonsDocumentsScreenKt.nextPageIcon)
            IconButton(onClick = { zoom = (zoom - 0.25f).coerceAtLeast(1f) }, content = ComposableSingletonsDocumentsScreenKt.zoomOutIcon)
            IconButton(onClick = { zoom = (zoom + 0.25f).coerceAtMost(4f) }, content = ComposableSingletonsDocumentsScreenKt.zoomInIcon)
            TextButton(onClick = { zoom = 1f }, content = ComposableSingletonsDocumentsScreenKt.resetZoomLabel)
        }
        val bitmap = renderedBitmap.value
        when {
            error != null -> {
                Text(error.orEmpty(), color = MaterialTheme.colorScheme.error)
                Button(onClick = { attempt++ }, content = ComposableSingletonsDocumentsScreenKt.retryLabel)
            }
            bitmap == null -> CircularProgressIndicator()
            else -> Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = "Strana ${pageIndex + 1}",
                modifier = Modifier.fillMaxSize().clipToBounds().graphicsLayer(scaleX = zoom, scaleY = zoom)
            )
        }
    }
}
