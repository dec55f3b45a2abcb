/*
 * Shows a fixed confirmation text as a snackbar and suspends until it closes.
 */
package com.pridador.vylety

import androidx.compose.material3.SnackbarHostState

suspend fun showSavedSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Výdaj byl uložen.")
}
