/*
 * Shows a profile message as a snackbar and suspends until it closes.
 */
package com.pridador.vylety

import androidx.compose.material3.SnackbarHostState

suspend fun showProfileSnackbar(snackbarHostState: SnackbarHostState, msg: String) {
    snackbarHostState.showSnackbar(msg)
}
