/*
 * Renders one day of a timetable: a header with the German weekday name and the date, then a
 * scrolling panel with a timeline column and a lesson column side by side. Lessons and timegrid
 * fillers are merged and grouped by start minute. Both columns place each group with the same
 * spacer and height formulas, so their rows line up. One expanded flag per group is shared by both
 * columns, and the toggle callback passed to LessonsComposable makes that row taller in both at
 * once.
 */
package com.cybenex.tame

import android.content.Context
import android.icu.util.Calendar
import android.util.TypedValue
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun Day(day: Day, width: Dp, fields: SavedFields, theme: ColorScheme, settings: Settings) {
    Column(modifier = Modifier
        .width(width)
        .fillMaxHeight()
        .padding(start=2.5.sDp(settings), end=2.5.sDp(settings)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // day.date is split on "-" and read as year, month, day; it must have at least three
        // parts, and a part that is not a number becomes 0.
        val calendar = Calendar.getInstance()
        val date = day.date.split("-")
        // The Calendar month is zero-based, so a month part of 3 is set as index 2.
        calendar.set(
            date[0].toIntOrNull() ?: 0,
            (date[1].toIntOrNull() ?: 0)-1,
            date[2].toIntOrNull() ?: 0
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(100.sDp(settings)),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes this
            // Sunday-first array.
            Text(arrayOf(
                "Sonntag",
                "Montag",
                "Dienstag",
                "Mittwoch",
                "Donnerstag",
                "Freitag",
                "Samstag"
            )[calendar.get(Calendar.DAY_OF_WEEK)-1],
                color=Color.White,
                fontSize = 25.sp,
                fontWeight = FontWeight.W800
            )
            // MONTH is zero-based, so 1 is added back for display; the parts are not zero-padded.
            Text("der ${calendar.get(Calendar.DAY_OF_MONTH)}.${calendar.get(Calendar.MONTH)+1}.${calendar.get(Calendar.YEAR)}",
                color = Color.White
            )
        }
        // Lessons are deduplicated by subject id and start. Timegrid fields that overlap no lesson
        // become fillers, but only if they end before some lesson starts, so free fields after the
        // last lesson are dropped. The result is grouped by start minute, and each group's first entry
        // sets times and heights.
        val timetableLessons = day.timetableLessons
            .distinctBy { it.timetableSubject.id to it.startInMin }
            .plus(fields.timegrid
                .filter { field -> // Field outside of any lesson
                    !(day.timetableLessons.any { lesson -> field.start <= lesson.endInMin && field.end >= lesson.startInMin })
                }
                .filter { day.timetableLessons.any { lesson -> it.end < lesson.startInMin } }
                .map { TimetableLesson.filler(it.start, it.end) }
            )
            .sortedBy { it.startInMin }
            .groupBy { it.startInMin }.values
            .toList()
        val textMeasurer = rememberTextMeasurer()
        // The panel's 20 sDp padding on each side and the 10 sDp gap between the two columns are
        // taken off the column width.
        val contentWidth = width-20.sDp(settings)*2-10.sDp(settings)
        val density = LocalDensity.current
        // Widest start time label
        val timeWidth = timetableLessons.maxOfOrNull {
            with(density) {
                // The label is hours and minutes without padding, so 485 minutes measures as
                // "8:5".
                textMeasurer.measure("${it[0].startInMin/60}:${it[0].startInMin%60}", TextStyle.Default).size.width.toDp()
            }
        }
        // With no groups, timeWidth is null and the lessons get the whole content width.
        val finalWidth = contentWidth-(timeWidth ?: 0.dp)
        val configuration = LocalConfiguration.current
        // The panel takes the screen height minus the 100 sDp header, and requiredHeight enforces
        // this even against the parent's constraints.
        val availableHeight = configuration.screenHeightDp.dp-100.sDp(settings)
        Row (
            Modifier.requiredHeight(availableHeight).verticalScroll(rememberScrollState()).background(theme.secondaryContainer, RoundedCornerShape(40.sDp(settings), 40.sDp(settings), 0.sDp(settings), 0.sDp(settings))).padding(20.sDp(settings)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // One expanded flag per group, reset when the day or the timegrid (and so the groups)
            // changes.
            val states = remember(day, fields.timegrid) { timetableLessons.map { false }.toMutableStateList() }
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                for (i in 0..<timetableLessons.size){
                    // The first group is measured from 465 minutes (7:45), and later ones from the
                    // end of the previous group's first entry. With a previous end of 530, a start
                    // of 540 and dpPerMinute 2, the spacer is 20 dp.
                    val previousEnd = if (i == 0) { 7*60+45 } else { timetableLessons[i-1][0].endInMin }
                    Spacer(Modifier.height(((timetableLessons[i][0].startInMin-previousEnd)*settings.dpPerMinute).dp))
                    // Collapsed height is duration × dpPerMinute. Expanded height multiplies that
                    // by (group size + 1) and adds 10 sDp per entry: 45 minutes at 2 dp per minute
                    // with two entries gives 270 dp + 20 sDp.
                    TimelineComposable(
                        timetableLessons[i][0],
                        theme,
                        if (states[i] ) { ((timetableLessons[i][0].endInMin-timetableLessons[i][0].startInMin)*settings.dpPerMinute*(timetableLessons[i].size+1)).dp+(timetableLessons[i].size*10).sDp(settings) } else { ((timetableLessons[i][0].endInMin-timetableLessons[i][0].startInMin)*settings.dpPerMinute).dp }
                    )
                }
            }
            // This gap matches the 10 sDp subtracted in contentWidth.
            Spacer(Modifier.width(10.sDp(settings)))
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                for (i in 0..<timetableLessons.size) {
                    // This must stay identical to the timeline column's spacer and height logic,
                    // or the two columns drift apart.
                    val previousEnd = if (i == 0) { 7*60+45 } else { timetableLessons[i-1][0].endInMin }
                    Spacer(Modifier.height(((timetableLessons[i][0].startInMin-previousEnd)*settings.dpPerMinute).dp))
                    // The last argument flips this group's shared flag, which recomposes both
                    // columns with the new height.
                    LessonsComposable(
                        timetableLessons[i],
                        theme,
                        settings,
                        fields,
                        states[i],
                        if (states[i]) { ((timetableLessons[i][0].endInMin-timetableLessons[i][0].startInMin)*settings.dpPerMinute*(timetableLessons[i].size+1)).dp+(timetableLessons[i].size*10).sDp(settings) } else { ((timetableLessons[i][0].endInMin-timetableLessons[i][0].startInMin)*settings.dpPerMinute).dp },
                        finalWidth,
                        { states[i] = !states[i] }
                    )
                }
                // Extra empty space at the end lets the last lesson scroll clear of the bottom
                // edge.
                Spacer(Modifier.height(120.sDp(settings)))
            }
        }
    }
}
fun Float.pxToDp(context: Context): Dp      = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, this, context.resources.displayMetrics).dp
