/*
 * Defines the fixed set of eight app tabs, each pairing a Czech display label with a Material icon
 * vector; the order of declaration sets each entry's ordinal and its position in entries.
 */
package com.pridador.vylety

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.ui.graphics.vector.ImageVector

/** 8 záložek aplikace s popiskem a ikonou. */
enum class AppTab(val label: String, val icon: ImageVector) {
    /**
     * HOME is declared first, so it has ordinal 0 and is the first element of entries and
     * values().
     */
    HOME("Přehled", Icons.Default.Home),
    ITINERARY("Itinerář", Icons.Default.Map),
    ATTRACTIONS("Atrakce", Icons.Default.ConfirmationNumber),
    DINING("Stravování", Icons.Default.Restaurant),
    CHECKLIST("Checklist", Icons.Default.Checklist),
    DOCUMENTS("Dokumenty", Icons.Default.Description),
    BILLING("Vyúčtování", Icons.Default.AccountBalanceWallet),
    PROFILE("Profil", Icons.Default.Person),
}
