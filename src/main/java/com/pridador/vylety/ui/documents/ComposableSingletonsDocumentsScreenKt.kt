/*
 * Holds the documents screen's fixed pieces of UI (navigation and zoom icons, download and retry
 * button labels, and three empty-state list cards) as composable lambdas. Each one is stored in a
 * val of a single object, so it is created once and the same instance is passed every time it is
 * used. They take no parameters, and all text is fixed Czech user-facing wording.
 */
package com.pridador.vylety.ui.documents

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.FlightTakeoff
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material.icons.filled.ZoomOut
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The RowScope and LazyItemScope lambdas never use their receiver; the second suppression silences
 * that warning.
 */
@Suppress("TestFunctionName", "UnusedReceiverParameter")
internal object ComposableSingletonsDocumentsScreenKt {

    /**
     * The LazyItemScope receiver fits the content slot of a lazy list item. This card and the two
     * at 63 and 87 all call EmptyDocumentsCard and differ only in icon and text.
     */
    internal val noTripCard: @Composable (LazyItemScope.() -> Unit) = {
        EmptyDocumentsCard(Icons.Filled.FolderOpen, "Žádná cesta vybrána", "Vyber cestu v horním menu.")
    }

    /**
     * It is tinted white, so it is only legible on a coloured or dark background.
     */
    internal val tripPickerIcon: @Composable (() -> Unit) = {
        Box(contentAlignment = Alignment.Center) {
            Icon(Icons.Filled.FlightTakeoff, "Vybrat cestu", Modifier.size(20.dp), tint = Color.White)
        }
    }

    /**
     * It uses the same arrow as nextPageIcon; only the content description tells screen readers
     * whether documents or pages move.
     */
    internal val nextDocumentIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "Další dokument")
    }

    internal val backIcon: @Composable (() -> Unit) = {
        Box(contentAlignment = Alignment.Center) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Zpět", Modifier.size(24.dp), tint = Color.White)
        }
    }

    /**
     * The RowScope receiver fits a Material3 button's content. The icon has no description because
     * the Text beside it already names the action, so screen readers announce it once.
     */
    internal val saveToDownloadsLabel: @Composable (RowScope.() -> Unit) = {
        Icon(Icons.Filled.Download, null, Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text("Uložit do Stažených souborů")
    }

    internal val downloadIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Download, "Stáhnout", tint = MaterialTheme.colorScheme.primary)
    }

    internal val noDocumentsCard: @Composable (LazyItemScope.() -> Unit) = {
        EmptyDocumentsCard(Icons.Filled.FolderOpen, "Žádné dokumenty", "K této cestě zatím nejsou nahrány žádné soubory.")
    }

    /**
     * Its white tint is the only difference from errorCloseIcon, which takes the theme's error
     * colour.
     */
    internal val whiteCloseIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Close, "Zavřít", tint = Color.White)
    }

    internal val zoomOutIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.ZoomOut, "Oddálit")
    }

    internal val nextPageIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "Další strana")
    }

    internal val retryLabel: @Composable (RowScope.() -> Unit) = {
        Text("Zkusit znovu")
    }

    internal val previousDocumentIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Předchozí dokument")
    }

    internal val storageOfflineCard: @Composable (LazyItemScope.() -> Unit) = {
        EmptyDocumentsCard(Icons.Filled.CloudOff, "Dokumenty jsou nedostupné", "Síťové úložiště je momentálně offline. Zkus aktualizaci potažením dolů později.")
    }

    internal val previousPageIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Předchozí strana")
    }

    internal val errorCloseIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Close, "Zavřít", tint = MaterialTheme.colorScheme.error)
    }

    /**
     * It is bold so the text action stands out between the icon-only zoom buttons.
     */
    internal val resetZoomLabel: @Composable (RowScope.() -> Unit) = {
        Text("Reset", fontWeight = FontWeight.Bold)
    }

    internal val zoomInIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.ZoomIn, "Přiblížit")
    }

}
