/*
 * Draws a timetable as a horizontally scrolling row of days with pull-to-refresh and a connection
 * badge, and returns a callback that scrolls to today. Days are ordered by a numeric key built
 * from the year, month and day parts of each date string. The same key finds today's position, so
 * the index matches the row's order. A Tunnel shares the current scroll position and day width
 * with CustomFlingBehaviour. Any tab other than 0 blurs the content and turns off user scrolling.
 */
package com.cybenex.tame

import androidx.compose.animation.core.exponentialDecay
import androidx.compose.foundation.LocalOverscrollConfiguration
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import android.os.Handler
import android.os.Looper
import java.util.Calendar
import kotlinx.coroutines.launch

@Composable
fun timetable(days: List<Day>, theme: ColorScheme, fields: SavedFields, settings: Settings, tab: Int, connectionString: String, connection: Connection, refreshTimetable: () -> Promise<TameResponse?>): (bounce: Boolean) -> Unit{
    val configuration = LocalConfiguration.current
    val scope = rememberCoroutineScope()
    val tunnel = remember { Tunnel<FlingData>() }
    val scrollState = rememberLazyListState()
    val width = with(LocalDensity.current) { configuration.screenWidthDp.dp }
    // Widths above sDp(1000) up to sDp(1500) give 2 columns, and wider screens give 3. Anything
    // else gives 1: for example 1200 gives 2, 1600 gives 3 and 800 gives 1.
    val daysVisible = if(width > sDp(1000, settings) || width < sDp(0, settings)) if(width <= sDp(1500, settings) && width >= sDp(1000, settings)) 2 else 3 else 1
    // calc max if less days than days visible
    val dayColumns = if (days.isNotEmpty() && daysVisible > days.size) days.size else daysVisible

    // dayColumns caps the column count at the number of days, so a short list still fills the
    // screen. For example, a 1200 dp width with 2 columns gives 600 dp per day.
    val dayWidth = width / dayColumns

    // Only tab 0 shows the timetable unblurred; the same modifier is applied to the whole refresh
    // box.
    val enableBlur = tab != 0
    val modifier = if(enableBlur) Modifier.blur(10.dp) else Modifier
    val dayWidthPx = with(LocalDensity.current) { dayWidth.toPx() }

    // Runs again whenever the day width changes. The lambda reads scrollState when it is called, so
    // the fling sees the current position. It assumes every item is exactly dayWidthPx wide. For
    // example, index 2 with 600 px days and a 150 px offset gives 1350 px.
    LaunchedEffect(dayWidthPx) {
        // The fling behaviour reads this sender through the tunnel, so it must be set before a
        // fling can use the current position.
        tunnel.sender = {
            FlingData(scrollState.firstVisibleItemIndex*dayWidthPx+scrollState.firstVisibleItemScrollOffset, dayWidthPx);
        }
    }
    // Ordering follows the key year*1000000 + month*100 + day, the same formula that sorts the row
    // in the LazyRow below.
    val scrollLazyRowToToday: (bounce: Boolean) -> Unit = { bounce: Boolean ->
        // today YYYY MM DD
        val today = Calendar.getInstance()
        val todayNum = today[Calendar.YEAR]*1000000+(today[Calendar.MONTH]+1)*100+today[Calendar.DAY_OF_MONTH]

        // Load handlers call this from background threads: the scroll starts on the main thread,
        // and the day is looked up there, in the days as they are then.
        Handler(Looper.getMainLooper()).post { scope.launch {
            if(days.isEmpty()) return@launch;
            // Each date must have at least 10 characters, since the code cuts fixed substrings;
            // unreadable parts count as 0. The result is the first sorted day on or after today.
            val indexOfDay = days.map { val date = it.date; (date.substring(0,4).toIntOrNull() ?: 0)*1000000 + (date.substring(5,7).toIntOrNull() ?: 0)*100 + (date.substring(8, 10).toIntOrNull() ?: 0) }.sorted().indexOfFirst {  todayNum <= it }
            // With no day today or later, the fallback scrolls to the last day instead.
            if(indexOfDay != -1) {
                // A bounce animates the scroll, while otherwise the row jumps straight to the
                // item.
                if(bounce) scrollState.animateScrollToItem(indexOfDay) // Scroll to day
                else scrollState.scrollToItem(indexOfDay)
            } else {
                if(bounce) scrollState.animateScrollToItem(days.size - 1) // Scroll to last day
                else scrollState.scrollToItem(days.size - 1)
            }
        } }
    }
    // Drives the spinner of PullToRefreshBox and survives recomposition through remember.
    var isRefreshing by remember { mutableStateOf(false) }
    val onRefresh: () -> Unit = {
        (tab == 0).If {
            // The spinner is switched on before the request, and both the success and failure
            // handlers clear it so it never stays stuck.
            isRefreshing = true
            refreshTimetable().get {
                println("Refreshing successful")
                isRefreshing = false
                // After a successful refresh the row animates back to today's column.
                scrollLazyRowToToday(true)
            }.failed {
                println("Refreshing failed")
                isRefreshing = false
            }
        }
    }
    PullToRefreshBox(isRefreshing, onRefresh, modifier = modifier.fillMaxSize()) {
        if(days.isNotEmpty()) {
            // Providing null removes the overscroll effect at the row's ends.
            CompositionLocalProvider(LocalOverscrollConfiguration provides null) {
                // The decay spec is remembered so recompositions reuse it, while the fling
                // behaviour below is rebuilt around it and the same tunnel.
                val flingDecay = remember {
                    exponentialDecay<Float>(frictionMultiplier = 2f)
                }
                val customFling = CustomFlingBehaviour(flingDecay, tunnel)
                // User scrolling works only on tab 0, yet the returned callback can still scroll
                // the row programmatically.
                LazyRow(
                    modifier = Modifier
                        .fillMaxSize(),
                    state = scrollState,
                    flingBehavior = customFling,
                    userScrollEnabled = tab == 0,
                ) {
                    // Dates serve as item keys, so they must be unique, because LazyRow rejects
                    // duplicate keys.
                    val sortedDays: List<Day> = days.sortedBy { val date = it.date; (date.substring(0,4).toIntOrNull() ?: 0)*1000000 + (date.substring(5,7).toIntOrNull() ?: 0)*100 + (date.substring(8, 10).toIntOrNull() ?: 0) }
                    items(
                        count = sortedDays.size,
                        key = { sortedDays[it].date },
                        contentType = { null },
                    ) {
                        // Each item gets the computed dayWidth, which the fling position formula
                        // relies on.
                        Day(sortedDays[it], dayWidth, fields, theme, settings)
                    }
                }
                // This badge sits in the top-right corner over the row and shows the connection
                // state.
                Row(modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(sDp(5, settings))
                    .background(theme.primaryContainer, CircleShape)
                    .padding(horizontal = sDp(10, settings),vertical = sDp(3, settings))
                    , verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(
                        sDp(5, settings)
                    )
                ) {
                    // Offline adds a failure icon and separator before the text.
                    if(connection == Connection.Offline) {
                        Icon(ImageVector.vectorResource(R.drawable.refresh_failed), "Refresh failed", tint = theme.onError)
                        Text("•", color = theme.onError)
                    }
                    // Only Online uses the normal colour; every other state uses the error colour.
                    Text(connectionString, color =
                        if(connection == Connection.Online)
                            theme.onSecondary
                        else
                            theme.onError,
                        fontSize = 12.sp)
                }
            }
        } else Text(
            "Kein Stundenplan verfügbar",
            modifier = Modifier.align(Alignment.Center),
            color = theme.onPrimary
        )
    }
    // Callers keep this lambda to scroll to today after loading; it posts to the main thread
    // itself.
    return scrollLazyRowToToday;
}
