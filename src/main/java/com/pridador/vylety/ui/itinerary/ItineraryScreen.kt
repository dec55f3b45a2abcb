/*
 * Renders a trip's itinerary as a horizontal strip of days pinned above a vertical list holding
 * one section per day, and keeps the two in step. Scrolling the list moves the highlighted day and
 * the strip, and tapping a strip item scrolls both to that day. The shared remembered state is the
 * active day index, a flag that marks a scroll started by a tap, and the activities picked for the
 * accommodation dialog and the guide dialog. Day sections write to those two activity states
 * through small callback classes, and the screen shows the matching dialog whenever one is set and
 * clears it on dismiss.
 */
package com.pridador.vylety.ui.itinerary

import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Hotel
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pridador.vylety.data.model.AccommodationItem
import com.pridador.vylety.data.model.DiningItem
import com.pridador.vylety.data.model.ItineraryActivity
import com.pridador.vylety.data.model.ItineraryDay
import com.pridador.vylety.data.model.TripBundleResponse
import com.pridador.vylety.ui.AccommodationDetails
import com.pridador.vylety.ui.BoardTypeBadge
import com.pridador.vylety.ui.boardTypeMeta
import com.pridador.vylety.ui.dialPhone
import com.pridador.vylety.ui.home.ActivityTimelineRow
import com.pridador.vylety.ui.home.DashboardActivityGuideClick
import com.pridador.vylety.ui.home.DashboardItineraryDayLabel
import com.pridador.vylety.ui.home.GuideDialog
import com.pridador.vylety.ui.home.HomeScreenComposableSingletons
import com.pridador.vylety.ui.openUrl
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Celý itinerář: připnutý pás dní nad seznamem všech dní. */
@Composable
fun ItineraryScreen(
    bundle: TripBundleResponse,
    onOpenAttraction: (Int) -> Unit,
    onOpenDining: (Int) -> Unit,
) {
    // With no trip the screen draws nothing at all, not even the empty-itinerary message below.
    val trip = bundle.trip ?: return
    val days = bundle.itinerary
    if (days.isEmpty()) {
        Text("Itinerář zatím není k dispozici.", modifier = Modifier.padding(16.dp))
        return
    }
    val context = LocalContext.current
    // Matches on the ISO string form of today's date, so a day is found only when its date field
    // uses that same year-month-day text.
    val todayIndex = days.indexOfFirst { it.date == LocalDate.now().toString() }
    // When today is not in the itinerary, the trip's own start day is used, clamped to a valid
    // index: an initialDayIndex of 9 with 5 days gives 4, and -1 gives 0.
    val startIndex = if (todayIndex >= 0) todayIndex else trip.initialDayIndex.coerceIn(0, days.lastIndex)
    // Both lists start at the same index so the strip and the list agree on the first frame,
    // before any scroll events arrive.
    val listState = rememberLazyListState(startIndex)
    val stripState = rememberLazyListState(startIndex)
    val activeDayIndex = remember { mutableIntStateOf(startIndex) }
    // Stays true while a strip tap is animating, so the list collector below ignores the
    // intermediate indices it passes through.
    val isProgrammaticScroll = remember { mutableStateOf(false) }
    val accDialogActivity = remember { mutableStateOf<ItineraryActivity?>(null) }
    val guideActivity = remember { mutableStateOf<ItineraryActivity?>(null) }
    val scope = rememberCoroutineScope()
    // An attraction or dining link opens only when the trip both permits that section and has
    // content for it.
    val canOpenAttractions = trip.permissions.allowAttractions && trip.hasContent.attractions
    val canOpenDining = trip.permissions.allowDining && trip.hasContent.dining

    // The list's own scrolling moves the active day; a strip tap sets it itself.
    LaunchedEffect(listState) {
        // snapshotFlow emits only when the first visible index changes, so steady scrolling within
        // one day sends nothing.
        snapshotFlow { listState.firstVisibleItemIndex }.collect { index ->
            if (!isProgrammaticScroll.value && index != activeDayIndex.intValue) {
                activeDayIndex.intValue = index
                // This suspends inside collect, so further index changes wait until the strip
                // animation finishes.
                stripState.animateScrollToItem(index)
            }
        }
    }

    Column(Modifier.fillMaxSize()) {
        LazyRow(
            state = stripState,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
        ) {
            items(
                count = days.size,
                key = StripKeyLambda({ _, day -> day.date }, days),
                contentType = StripContentTypeLambda(days),
            ) { index ->
                StripItemLambda(days, activeDayIndex, scope, listState, 0, stripState, isProgrammaticScroll)(this, index)
            }
        }
        LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
            items(
                count = days.size,
                key = DayKeyLambda({ _, day -> day.date }, days),
                contentType = DayContentTypeLambda(days),
            ) { index ->
                DayItemLambda(
                    items = days,
                    diningSpots = bundle.dining,
                    canOpenAttractions = canOpenAttractions,
                    canOpenDining = canOpenDining,
                    onOpenAttraction = { act -> act.attractionId?.let(onOpenAttraction) },
                    onOpenDining = { onOpenDining(it.diningId) },
                    context = context,
                    accDialogActivity = accDialogActivity,
                    guideActivity = guideActivity,
                )(this, index)
            }
        }
    }

    // The bundle-level accommodations are searched first, and only entries with a non-null id can
    // match there. The fallback over each day's accommodations has no null check, so an activity
    // without an accommodationId can match the first day accommodation that also has none.
    accDialogActivity.value?.let { act ->
        val acc = bundle.accommodations.firstOrNull { it.accommodationId != null && it.accommodationId == act.accommodationId }
            ?: days.flatMap { it.accommodations }.firstOrNull { it.accommodationId == act.accommodationId }
        // A null result still opens the dialog, which then shows its "not available" text.
        AccommodationDialog(act, acc) { accDialogActivity.value = null }
    }
    guideActivity.value?.let { act -> GuideDialog(act) { guideActivity.value = null } }
}

/** One day: its heading, the activities in order and the day's accommodations. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun FullDaySection(
    day: ItineraryDay,
    diningSpots: List<DiningItem>,
    canOpenAttractions: Boolean,
    canOpenDining: Boolean,
    onLongPressAccName: (ItineraryActivity) -> Unit,
    onOpenGuide: (ItineraryActivity) -> Unit,
    onOpenAttraction: (ItineraryActivity) -> Unit,
    onOpenDining: (DiningItem) -> Unit,
    onPhoneClick: (String) -> Unit,
) {
    // Used only to open links from activity rows.
    val context = LocalContext.current
    // Read once per composition, so every row in the day is compared against the same instant.
    val nowMs = System.currentTimeMillis()
    Column(Modifier.fillMaxWidth().padding(bottom = 12.dp)) {
        Text(
            listOf(day.dayName, day.date).filter { it.isNotBlank() }.joinToString(" • "),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold
        )
        // The heading is still drawn for an empty day, and this text follows it.
        if (day.activities.isEmpty() && day.accommodations.isEmpty()) {
            Text("Na tento den není nic naplánováno.", modifier = Modifier.padding(horizontal = 16.dp))
        }
        day.activities.forEachIndexed { index, act ->
            if (act.isAccommodation == "1") {
                Text(
                    act.description,
                    modifier = Modifier
                        .padding(horizontal = 16.dp, vertical = 4.dp)
                        .combinedClickable(onClick = {}, onLongClick = { onLongPressAccName(act) }),
                    fontWeight = FontWeight.Bold
                )
            } else {
                ActivityTimelineRow(
                    rowKey = "${day.date}_${act.activityId ?: index}_${act.isContinuation}",
                    item = act,
                    nowMs = nowMs,
                    diningSpots = diningSpots,
                    canOpenAttractions = canOpenAttractions,
                    canOpenDining = canOpenDining,
                    onOpenGuide = DashboardActivityGuideClick(onOpenGuide, act),
                    onOpenAttraction = onOpenAttraction,
                    onOpenDining = onOpenDining,
                    onOpenUrl = { context.openUrl(it) },
                )
            }
            // Description and guide are joined with a space, and every match gets its own call
            // button. Digits at the end of the description and the start of the guide can
            // therefore merge into one match.
            PHONE.findAll(listOfNotNull(act.description, act.guide).joinToString(" ")).forEach { match ->
                TextButton(onClick = { onPhoneClick(match.value) }, modifier = Modifier.padding(horizontal = 16.dp)) {
                    Text("Volat ${match.value}")
                }
            }
        }
        day.accommodations.forEach { acc ->
            Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
                Row(
                    Modifier
                        .padding(12.dp)
                        .combinedClickable(onClick = {}, onLongClick = {
                            onLongPressAccName(ItineraryActivity(accommodationId = acc.accommodationId, description = acc.name, isAccommodation = "1"))
                        }),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Default.Hotel, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                    Text(acc.name, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * An optional plus, then a digit, at least seven digits or spaces, and a final digit, so at least
 * nine characters: "123 456 789" matches, while "12345" and a trailing space do not.
 */
private val PHONE = Regex("""\+?\d[\d ]{7,}\d""")

@Composable
private fun AccommodationDialog(act: ItineraryActivity, acc: AccommodationItem?, onDismiss: () -> Unit) {
    // Supplies the link opener passed into AccommodationDetails.
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(acc?.name ?: act.description) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                if (acc == null) {
                    Text("Podrobnosti ubytování nejsou k dispozici.")
                    // Ends the column early, so nothing after this is drawn when no details were
                    // found.
                    return@Column
                }
                AccommodationDetails(acc, LocalTextStyle.current, { context.openUrl(it) }) {
                    // The badge appears only when the board type maps to metadata. The constructor
                    // reference builds that metadata from the mapped values.
                    boardTypeMeta(acc.boardType, ::ItineraryBoardTypeMeta)?.let {
                        BoardTypeBadge(it.icon, it.label, it.containerColor, it.contentColor, it.borderColor)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss, content = HomeScreenComposableSingletons.closeLabel) }
    )
}

/** Long press on an accommodation name: remembers the activity whose dialog to show. */
internal class DayAccDialogListLambda(private val accDialogActivity: MutableState<ItineraryActivity?>) : (ItineraryActivity) -> Unit {
    override fun invoke(act: ItineraryActivity) {
        // Setting a non-null value is what makes ItineraryScreen compose the accommodation dialog.
        accDialogActivity.value = act
    }
}

/** Remembers the activity whose guide to show. */
internal class DayGuideActivityLambda(private val guideActivity: MutableState<ItineraryActivity?>) : (ItineraryActivity) -> Unit {
    override fun invoke(act: ItineraryActivity) {
        // A non-null value opens GuideDialog, whose dismiss callback sets it back to null.
        guideActivity.value = act
    }
}

/** Dials a phone number of the day. */
internal class DayContextLambda(private val context: Context) : (String) -> Unit {
    override fun invoke(phone: String) {
        // Receives the matched text exactly as found, spaces and plus sign included.
        context.dialPhone(phone)
    }
}

/**
 * A strip tap: marks the day active and scrolls the list (and the strip) to it; the list's own
 * scroll tracking is held off until the scroll ends.
 */
internal class DayStripScrollAction(
    private val index: Int,
    private val scope: CoroutineScope,
    private val activeDayIndex: MutableIntState,
    private val listState: LazyListState,
    private val expectedPinnedHeaderHeightPx: Int,
    private val stripState: LazyListState,
    private val isProgrammaticScroll: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Set before scrolling, so the tapped item is highlighted at once rather than after the
        // animation.
        activeDayIndex.intValue = index
        // Raised before launching, so the list collector cannot react to the first scroll frame.
        isProgrammaticScroll.value = true
        scope.launch {
            try {
                // The strip scrolls first and the list second, one after the other inside the same
                // coroutine.
                stripState.animateScrollToItem(index)
                // A negative offset would stop the list that many pixels above the day's top,
                // leaving room under a pinned header.
                listState.animateScrollToItem(index, -expectedPinnedHeaderHeightPx)
            } finally {
                // In finally, so the flag is cleared even when the coroutine is cancelled, for
                // example when the screen leaves composition.
                isProgrammaticScroll.value = false
            }
        }
    }
}

/** Weekday over day number, as the dashboard's day row draws it. */
@Composable
internal fun DayStripItemContent(isSelected: Boolean, weekday: String, dayNumber: String) {
    // DashboardItineraryDayLabel returns a composable lambda, and the trailing parentheses invoke
    // it here.
    DashboardItineraryDayLabel(isSelected, weekday, dayNumber)()
}
