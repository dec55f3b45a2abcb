/*
 * Root UI: a spinner while the session loads, Google sign-in when signed out, or a tabbed trip
 * screen when signed in, with deep-link overlays and the update dialog drawn over it. Widget
 * actions and attraction deep links arrive as parameters. Effects turn them into a selected tab
 * plus a one-shot target in TabTargets, then report them consumed through the callbacks. Each
 * target screen receives its TabTargets value and a lambda that clears it. isTabAvailable decides
 * whether the selected tab shows its screen or a notice.
 */
package com.pridador.vylety

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pridador.vylety.data.model.ChecklistBundle
import com.pridador.vylety.data.model.TripDetail
import com.pridador.vylety.data.model.TripSummary
import com.pridador.vylety.ui.AppUiState
import com.pridador.vylety.ui.DeepLinkAttractionState
import com.pridador.vylety.ui.attractions.AttractionsScreen
import com.pridador.vylety.ui.billing.BillingScreen
import com.pridador.vylety.ui.checklist.ChecklistScreen
import com.pridador.vylety.ui.dining.DiningScreen
import com.pridador.vylety.ui.documents.DocumentsScreen
import com.pridador.vylety.ui.home.HomeScreen
import com.pridador.vylety.ui.home.HomeScreenComposableSingletons
import com.pridador.vylety.ui.itinerary.ItineraryScreen
import com.pridador.vylety.ui.profile.AppUpdateDialog
import com.pridador.vylety.ui.profile.ProfileScreen
import com.pridador.vylety.ui.MainViewModel
import com.pridador.vylety.widget.WidgetActions
import kotlinx.coroutines.launch

/** Kořen aplikace: přihlášení, nebo záložky vybrané cesty. */
@Composable
fun VyletyRoot(
    widgetAction: String?,
    onWidgetActionConsumed: () -> Unit,
    deepLinkAttractionId: Int?,
    onDeepLinkAttractionIdConsumed: () -> Unit,
    onBackFromRoot: () -> Unit,
) {
    // viewModel() returns the instance scoped to the hosting owner, so every recomposition and the
    // screens below share one MainViewModel.
    val viewModel: MainViewModel = viewModel()
    val state by viewModel.uiState.collectAsState()
    val deepLinkState by viewModel.deepLinkAttractionState.collectAsState()
    // rememberSaveable keeps the tab across configuration changes; AppTab, being an enum, is saved
    // without a custom saver.
    var selectedTab by rememberSaveable { mutableStateOf(AppTab.HOME) }
    // Plain remember: pending targets survive recomposition but, unlike selectedTab, not activity
    // recreation.
    val targets = remember { TabTargets() }

    // Keyed on the action string, so the effect reruns only for a new action. A null or unknown
    // action returns before onWidgetActionConsumed and stays unacknowledged. E.g. ADD_EXPENSE
    // selects Billing and raises openAddExpense, which BillingScreen resets through its callback.
    LaunchedEffect(widgetAction) {
        when (widgetAction) {
            WidgetActions.OPEN_ITINERARY -> selectedTab = AppTab.ITINERARY
            WidgetActions.OPEN_BILLING -> selectedTab = AppTab.BILLING
            WidgetActions.ADD_EXPENSE -> {
                selectedTab = AppTab.BILLING
                targets.openAddExpense = true
            }
            else -> return@LaunchedEffect
        }
        onWidgetActionConsumed()
    }
    // Resolved once the session's trips are loaded, so a trip switch for the link is not undone
    // by that load.
    val readyForLink = state is AppUiState.Unauthenticated || (state as? AppUiState.Authenticated)?.isRefreshing == false
    // The id is consumed only after resolution is requested, so a link that arrives early waits
    // for readyForLink instead of being lost.
    LaunchedEffect(deepLinkAttractionId, readyForLink) {
        if (deepLinkAttractionId != null && readyForLink) {
            viewModel.resolveAttractionDeepLink(deepLinkAttractionId)
            onDeepLinkAttractionIdConsumed()
        }
    }
    // Handed to the attractions tab once the bundle of the link's trip is loaded.
    val loadedTripId = (state as? AppUiState.Authenticated)?.bundle?.trip?.idCesty
    // Reruns when the link state or the loaded trip changes. E.g. a link into trip 7 while trip 5
    // is loaded returns early. Once the bundle for trip 7 arrives, loadedTripId changes, and the
    // effect reruns and opens Attractions at the attraction.
    LaunchedEffect(deepLinkState, loadedTripId) {
        val link = deepLinkState as? DeepLinkAttractionState.OpenInTrip ?: return@LaunchedEffect
        if (link.tripId != loadedTripId) return@LaunchedEffect
        targets.attractionId = link.attractionId
        selectedTab = AppTab.ATTRACTIONS
        // Cleared after use so later trip loads or recompositions don't reopen the same
        // attraction.
        viewModel.clearDeepLinkAttraction()
    }
    // Always enabled: back from any other tab first returns to Home, and only back on Home is
    // handed to onBackFromRoot.
    BackHandler {
        if (selectedTab != AppTab.HOME) selectedTab = AppTab.HOME else onBackFromRoot()
    }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // Copied into a local so the delegated state can be smart-cast in each branch.
        when (val current = state) {
            AppUiState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            is AppUiState.Unauthenticated -> SignInScreen(current, viewModel)
            is AppUiState.Authenticated -> TripScreen(current, viewModel, selectedTab, targets) { selectedTab = it }
        }
        // Drawn after the main content inside the same Surface, so the standalone view, error
        // dialog or spinner sits on top of it. Other states, OpenInTrip included, draw nothing
        // here.
        when (val link = deepLinkState) {
            is DeepLinkAttractionState.Standalone -> Surface(Modifier.fillMaxSize()) {
                // Shows only the linked attraction, full screen; closing it clears the link state,
                // which removes this overlay.
                AttractionsScreen(
                    attractions = listOf(link.attraction),
                    googleMapsApiKey = link.googleMapsApiKey,
                    isStandalone = true,
                    targetAttractionId = null,
                    onTargetConsumed = {},
                    onClose = viewModel::clearDeepLinkAttraction,
                )
            }
            is DeepLinkAttractionState.Error -> AlertDialog(
                onDismissRequest = viewModel::clearDeepLinkAttraction,
                title = { Text("Atrakce") },
                text = { Text(link.message) },
                confirmButton = { TextButton(onClick = viewModel::clearDeepLinkAttraction) { Text("OK") } }
            )
            // Spinner while the link is being resolved, laid over whatever the main content shows.
            DeepLinkAttractionState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            else -> Unit
        }
    }
    AppUpdateDialog(viewModel)
}

/** Where a tab is to open: an attraction, a dining spot, the add-expense form. */
private class TabTargets {
    /**
     * Snapshot state, so the receiving screen recomposes when an effect or callback sets a value.
     * Each value is reset to null or false through that screen's consumed lambda.
     */
    var attractionId by mutableStateOf<Int?>(null)
    var diningId by mutableStateOf<Int?>(null)
    var openAddExpense by mutableStateOf(false)
}

@Composable
private fun SignInScreen(state: AppUiState.Unauthenticated, viewModel: MainViewModel) {
    val context = LocalContext.current
    // Scope tied to this composable, so a login coroutine is cancelled if the sign-in screen
    // leaves the composition.
    val scope = rememberCoroutineScope()
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Výlety", style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold)
        Text(
            "Přihlaste se účtem Google, se kterým jste registrováni k výletu.",
            modifier = Modifier.padding(vertical = 16.dp),
            textAlign = TextAlign.Center
        )
        // While signing in, the button is replaced by a spinner, so a second login cannot be
        // started.
        if (state.isLoading) {
            CircularProgressIndicator()
        } else {
            Button(onClick = {
                scope.launch {
                    // The outcome returns through the view model: the ID token on success, an
                    // error message otherwise.
                    loginWithGoogle(context, viewModel::onGoogleIdTokenReceived, viewModel::setLoginError)
                }
            }) {
                Text("Přihlásit se přes Google")
            }
        }
        state.errorMessage?.let {
            Text(
                it,
                modifier = Modifier.padding(top = 16.dp),
                color = MaterialTheme.colorScheme.error,
                textAlign = TextAlign.Center
            )
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TripScreen(
    state: AppUiState.Authenticated,
    viewModel: MainViewModel,
    selectedTab: AppTab,
    targets: TabTargets,
    onSelectTab: (AppTab) -> Unit,
) {
    // Remembered here and passed to the checklist, documents, billing and profile screens, so all
    // their snackbars appear in this Scaffold.
    val snackbarHostState = remember { SnackbarHostState() }
    var showTripPicker by remember { mutableStateOf(false) }
    // Falls back from the loaded bundle's destination to the selected trip's summary, then to the
    // app name. E.g. while the bundle is null, the summary whose idCesty equals selectedTripId
    // names the bar.
    val tripName = state.bundle?.trip?.destinacion
        ?: state.trips.firstOrNull { it.idCesty == state.selectedTripId }?.destinacion
        ?: "Výlety"

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(tripName, maxLines = 1) },
                actions = {
                    if (state.isOfflineMode) {
                        Surface(color = MaterialTheme.colorScheme.error, shape = MaterialTheme.shapes.small, content = HomeScreenComposableSingletons.offlineBadge)
                    }
                    Surface(
                        onClick = { showTripPicker = true },
                        color = MaterialTheme.colorScheme.primary,
                        shape = MaterialTheme.shapes.small,
                        modifier = Modifier.padding(horizontal = 8.dp).size(36.dp),
                        content = HomeScreenComposableSingletons.tripPickerIcon
                    )
                    IconButton(onClick = viewModel::refreshAll, enabled = !state.isRefreshing) {
                        Icon(Icons.Default.Refresh, contentDescription = "Obnovit")
                    }
                }
            )
        },
        bottomBar = {
            NavigationBar {
                // Every AppTab entry gets an item in declaration order; availability only changes
                // what the content area shows, not the bar.
                AppTab.entries.forEach { tab ->
                    NavigationBarItem(
                        selected = tab == selectedTab,
                        onClick = { onSelectTab(tab) },
                        icon = { Icon(tab.icon, contentDescription = tab.label) },
                        label = { Text(tab.label, maxLines = 1) },
                        alwaysShowLabel = false
                    )
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // The error row sits above the content, which still renders below, and offers a retry
            // that reloads everything.
            state.errorMessage?.let { message ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(message, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.error)
                    TextButton(onClick = viewModel::refreshAll, content = HomeScreenComposableSingletons.retryLabel)
                }
            }
            // weight(1f) gives the tab content the height left after the optional error row.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                val bundle = state.bundle
                val trip = bundle?.trip
                when {
                    // Without a trip bundle: a spinner while one is loading or refreshing,
                    // otherwise a prompt to pick a trip.
                    bundle == null || trip == null -> if (state.isBundleLoading || state.isRefreshing) {
                        CircularProgressIndicator(Modifier.align(Alignment.Center))
                    } else {
                        Text("Vyberte cestu.", modifier = Modifier.padding(16.dp))
                    }
                    // A tab lacking content or permission for this trip stays selected but shows
                    // this notice instead of its screen.
                    !isTabAvailable(selectedTab, trip) -> Text("${selectedTab.label}: pro tuto cestu není k dispozici.", modifier = Modifier.padding(16.dp))
                    else -> when (selectedTab) {
                        // Links to attractions or dining set the target first and then switch
                        // tabs, so the target screen receives the id when it is composed.
                        AppTab.HOME -> HomeScreen(
                            state, viewModel, onSelectTab,
                            onOpenAttraction = { targets.attractionId = it; onSelectTab(AppTab.ATTRACTIONS) },
                            onOpenDining = { targets.diningId = it; onSelectTab(AppTab.DINING) },
                        )
                        AppTab.ITINERARY -> ItineraryScreen(
                            bundle,
                            onOpenAttraction = { targets.attractionId = it; onSelectTab(AppTab.ATTRACTIONS) },
                            onOpenDining = { targets.diningId = it; onSelectTab(AppTab.DINING) },
                        )
                        // Gets the pending attraction and a lambda that clears it; a missing Maps
                        // key becomes an empty string.
                        AppTab.ATTRACTIONS -> AttractionsScreen(
                            bundle.attractions, bundle.googleMapsApiKey.orEmpty(), false, targets.attractionId, { targets.attractionId = null }
                        )
                        AppTab.DINING -> DiningScreen(bundle.dining, bundle.googleMapsApiKey.orEmpty(), targets.diningId) { targets.diningId = null }
                        // A trip without checklist data gets a default ChecklistBundle.
                        AppTab.CHECKLIST -> ChecklistScreen(trip.idCesty, bundle.checklist ?: ChecklistBundle(), viewModel, snackbarHostState)
                        AppTab.DOCUMENTS -> DocumentsScreen(bundle, viewModel, snackbarHostState)
                        // The add-expense flag raised by the widget is passed in and reset to
                        // false through the trailing lambda.
                        AppTab.BILLING -> BillingScreen(
                            trip.idCesty, bundle.billing, viewModel, snackbarHostState, targets.openAddExpense
                        ) { targets.openAddExpense = false }
                        AppTab.PROFILE -> ProfileScreen(state, viewModel, snackbarHostState)
                    }
                }
            }
        }
    }

    if (showTripPicker) {
        AlertDialog(
            onDismissRequest = { showTripPicker = false },
            title = { Text("Vybrat cestu") },
            text = {
                LazyColumn {
                    items(
                        count = state.trips.size,
                        key = ItemKeyAt({ (it as TripSummary).idCesty }, state.trips),
                        contentType = ItemContentTypeAt(NullItemKey, state.trips),
                    ) { index ->
                        TripRowItem(state.trips, state.selectedTripId) { tripId ->
                            showTripPicker = false
                            // Picking a trip closes the dialog and asks the view model to switch
                            // trips; the new state then drives the title and content.
                            viewModel.selectTrip(tripId)
                        }.Item(this, index)
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showTripPicker = false }, content = HomeScreenComposableSingletons.closeLabel) }
        )
    }
}

/** A tab shows when the trip has its content and the traveller its permission. */
private fun isTabAvailable(tab: AppTab, trip: TripDetail): Boolean {
    // HOME and PROFILE always show, ITINERARY needs only content, and attractions, dining,
    // checklist and documents need both content and permission. E.g. a trip with attractions but
    // allowAttractions false shows the not-available notice.
    val p = trip.permissions
    val has = trip.hasContent
    return when (tab) {
        AppTab.HOME, AppTab.PROFILE -> true
        AppTab.ITINERARY -> has.itinerary
        AppTab.ATTRACTIONS -> has.attractions && p.allowAttractions
        AppTab.DINING -> has.dining && p.allowDining
        AppTab.CHECKLIST -> has.checklist && p.allowChecklist
        AppTab.DOCUMENTS -> has.documents && p.allowDocuments
        // Billing shows its own card when the trip has none.
        AppTab.BILLING -> p.allowBilling
    }
}
