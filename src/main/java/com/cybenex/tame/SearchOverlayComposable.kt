/*
 * Shows a full-screen translucent overlay for finding students, teachers, classes and rooms, plus
 * a panel that loads the rooms free right now. Focus on the search field flips `compact`, which
 * springs the search column from near the bottom up to the top and fades the free-rooms panel out,
 * and losing focus reverses both. The chips edit `filter`, the typed text and the filter go
 * through `searchBy` over the saved fields, and each hit renders as a `SearchableComposable`.
 * Tapping a free room calls `renderTimetable`, while placeholder rows draw with the `skeleton`
 * shimmer until `api.getFreeRooms()` answers.
 */
package com.cybenex.tame

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.VisibilityThreshold
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import java.text.Normalizer

/**
 * Matches runs of Unicode combining marks, which only appear as separate characters after NFD
 * decomposition, so `unaccent` must normalize before replacing.
 */
val REGEX_UNACCENT = "\\p{InCombiningDiacriticalMarks}+".toRegex()

@Composable
fun SearchOverlay(settings: Settings, theme: ColorScheme, fields: SavedFields, api: API, renderTimetable: (searchable: Searchable) -> Promise<*>) {
    val screenHeightDp = LocalConfiguration.current.screenHeightDp.dp
    // Mirrors the search field's focus. It drives both the column's offset and the free-rooms
    // panel's alpha.
    val compact = remember { mutableStateOf(false) }
    // Starts with all four types selected. Results keep only searchables whose `type` is in
    // this list, so clearing every chip leaves no results at all.
    val filter = remember { mutableStateListOf(SearchableEnum.Student, SearchableEnum.Teacher, SearchableEnum.Clazz, SearchableEnum.Room) }
    // Target offset is `screenHeightDp - sDp(290)` when unfocused and `sDp(50)` when focused. For
    // example, if sDp(290) came to 290.dp on an 800dp-tall screen, the column would rest 510dp
    // down and spring to 50dp on focus. Stiffness 100 makes the move noticeably slow.
    val searchColumnOffset = animateDpAsState(targetValue = if(!compact.value) screenHeightDp - sDp(290, settings) else sDp(50, settings), animationSpec = spring(stiffness = 100f, visibilityThreshold = Dp.VisibilityThreshold), label = "")
    Column(
        Modifier
            .zIndex(10f)
            .fillMaxSize()
            .background(theme.tertiaryContainer.copy(alpha = 0.5f)),
        horizontalAlignment = Alignment.CenterHorizontally) {
        // The lambda form of `offset` reads the animated value during placement, so each animation
        // frame moves the column without recomposing its contents.
        Column(Modifier.fillMaxWidth(.8f).offset{ IntOffset(0, searchColumnOffset.value.toPx().toInt()) }) {
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(sDp(15, settings))) {

                //Student
                val interactionSourceStudent = remember { MutableInteractionSource() }
                // Every chip follows the same pattern. It has a border only while its type is in
                // `filter`, and `clickable` gets a null indication so taps show no ripple. Because
                // `border` comes before `background` and `padding`, the outline wraps the whole
                // padded pill.
                Row(
                    Modifier
                        .then(
                            if(filter.contains(SearchableEnum.Student)) {
                                Modifier.border(2.dp, theme.onSecondary, CircleShape)
                            } else {
                                Modifier
                            }
                        )
                        .clickable(interactionSourceStudent, null){
                            // The `contains` check keeps `filter` free of duplicates, so a single
                            // `remove` is enough to deselect the type.
                            if (!filter.contains(SearchableEnum.Student)) {
                                filter.add(SearchableEnum.Student)
                            }else{
                                filter.remove(SearchableEnum.Student)
                            } }
                        .background(theme.error, CircleShape)
                        .padding(sDp(15, settings), sDp(10, settings)),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(sDp(10, settings))) {
                    Icon(imageVector = ImageVector.vectorResource(R.drawable.person), contentDescription = "Person", tint = theme.onPrimary)
                    Text(text = "Schüler", color = theme.onPrimary, fontSize = 16.sp)
                }

                //Teacher
                val interactionSourceTeacher = remember { MutableInteractionSource() }
                Row(
                    Modifier
                        .then(
                            if(filter.contains(SearchableEnum.Teacher)) {
                                Modifier.border(2.dp, theme.onSecondary, CircleShape)
                            } else {
                                Modifier
                            }
                        )
                        .clickable(interactionSourceTeacher, null){
                            if (!filter.contains(SearchableEnum.Teacher)) {
                                filter.add(SearchableEnum.Teacher)
                            }else{
                                filter.remove(SearchableEnum.Teacher)
                            } }
                        .background(theme.error, CircleShape)
                        .padding(sDp(15, settings), sDp(10, settings)),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(sDp(10, settings))) {
                    Icon(imageVector = ImageVector.vectorResource(R.drawable.teacher), contentDescription = "Lehrer", tint = theme.onPrimary)
                    Text(text = "Lehrer", color = theme.onPrimary, fontSize = 16.sp)
                }

                // Clazz
                val interactionSourceClazz = remember { MutableInteractionSource() }
                Row(
                    Modifier
                        .then(
                            if(filter.contains(SearchableEnum.Clazz)) {
                                Modifier.border(2.dp, theme.onSecondary, CircleShape)
                            } else {
                                Modifier
                            }
                        )
                        .clickable(interactionSourceClazz, null){
                            if (!filter.contains(SearchableEnum.Clazz)) {
                                filter.add(SearchableEnum.Clazz)
                            }else{
                                filter.remove(SearchableEnum.Clazz)
                            } }
                        .background(theme.error, CircleShape)
                        .padding(sDp(15, settings), sDp(10, settings)),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(sDp(10, settings))) {
                    Icon(imageVector = ImageVector.vectorResource(R.drawable.clazz), contentDescription = "Klassen", tint = theme.onPrimary)
                    Text(text = "Klassen", color = theme.onPrimary, fontSize = 16.sp)
                }

                //Room
                val interactionSourceRoom = remember { MutableInteractionSource() }
                Row(
                    Modifier
                        .then(
                            if(filter.contains(SearchableEnum.Room)) {
                                Modifier.border(2.dp, theme.onSecondary, CircleShape)
                            } else {
                                Modifier
                            }
                        )
                        .clickable(interactionSourceRoom, null){
                            if (!filter.contains(SearchableEnum.Room)) {
                                filter.add(SearchableEnum.Room)
                            }else{
                                filter.remove(SearchableEnum.Room)
                            } }
                        .background(theme.error, CircleShape)
                        .padding(sDp(15, settings), sDp(10, settings)),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(sDp(10, settings))) {
                    Icon(imageVector = ImageVector.vectorResource(R.drawable.door), contentDescription = "Klassen", tint = theme.onPrimary)
                    Text(text = "Räume", color = theme.onPrimary, fontSize = 16.sp)
                }
            }
            Spacer(Modifier.height(sDp(20, settings)))
            // Lives inside the offset column, so the text survives focus changes and the chips
            // being toggled.
            val searchText = remember { mutableStateOf("") }
            Column(){
                Column(verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.background(theme.error, CircleShape).height(sDp(80, settings)).padding(sDp(10, settings), 0.dp)) {
                    val textStyle = TextStyle.Default.copy(fontSize = 16.sp)
                    TextField(
                        modifier = Modifier
                            .fillMaxWidth()
                            .onFocusChanged{
                                // `hasFocus` rather than `isFocused` is used, so focus anywhere
                                // inside the field keeps the overlay compact.
                                compact.value = it.hasFocus
                            },
                        value = searchText.value,
                        textStyle = textStyle,
                        onValueChange = { searchText.value = it },
                        placeholder = { Text(text = "Suchen", color = theme.onSecondary, fontSize = 16.sp, overflow = TextOverflow.Ellipsis, maxLines = 1) },
                        trailingIcon = {
                            Icon(
                                imageVector = ImageVector.vectorResource(R.drawable.search),
                                contentDescription = "Search",
                                tint = theme.onPrimary
                            )
                        },
                        singleLine = true,
                        shape = CircleShape,
                        colors = TextFieldDefaults.colors(focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent, cursorColor = theme.onPrimary, focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent)
                    )
                }
                Spacer(Modifier.height(sDp(20, settings)))
                // Whitespace-only input counts as blank, so nothing is searched or listed until a
                // visible character is typed.
                if(!searchText.value.isBlank()){
                    // Called on every recomposition of this branch, and the same pin list is
                    // handed to every result row.
                    val allPins = api.getAllPins()
                    // The concatenation order (rooms, classes, students, teachers) is the final
                    // tie-breaker, because `searchBy` only uses stable sorts.
                    val allSearchables = fields.rooms + fields.clazzes + fields.students + fields.teachers
                    // Remembered inside the non-blank branch, so clearing the text drops this
                    // state and the list starts collapsed again next time.
                    val displayMoreResults = remember { mutableStateOf(false) }
                    Column(Modifier
                        .clip(RoundedCornerShape(sDp(40, settings)))
                        .background(theme.error)
                        .then(if(displayMoreResults.value) {
                            // Adds up the heights of the elements stacked around the expanded
                            // list. Subtracting the total from the screen height caps the list so
                            // it scrolls instead of running off screen.
                            val surroundingHeight: Dp = (sDp(50, settings)) /* Searchbox */ + sDp(10, settings) * 2f /* Alle + Weitere */ + 16.sp.dp /* Freie Räume */ + sDp(20, settings) /* Vom Orphan */ + sDp(80, settings) /* Search field box */ + sDp(20, settings) /* Vom Orphan */ + sDp(30, settings) /* Vom Orphan */ + sDp(45, settings) /* Column border size */ + sDp(20, settings) * 2f /* Remaining Column Padding */ + sDp(30, settings) /*magic number*/

                            Modifier.heightIn(min = 0.dp, max = screenHeightDp - surroundingHeight).verticalScroll(rememberScrollState())
                        } else {
                            Modifier
                        })
                        .padding(sDp(20, settings))
                        .fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(sDp(10, settings)), horizontalAlignment = Alignment.Start){
                        // The collapsed limit of 8 is one more than the 7 rows shown. The eighth
                        // hit only signals that more exist. Expanded, the limit is lifted
                        // completely.
                        val results = searchBy(allSearchables.filter { filter.contains(it.type) }, searchText.value, if(displayMoreResults.value) Int.MAX_VALUE else 8)
                        results.let{ if(!displayMoreResults.value) it.take(7) else it}.forEach{
                            SearchableComposable(it = it, api=api, settings=settings, theme=theme, allPinned = allPins, showPin = true, onClick = renderTimetable)
                        }
                        // For example, with 12 hits collapsed, 7 rows show with "Weitere", and
                        // after a tap all 12 show with "Weniger". If expanded results drop to 7 or
                        // fewer, the button disappears while `displayMoreResults` stays true.
                        if(results.size > 7) {
                            Spacer(Modifier.height(sDp( 3, settings)))
                            Text(if(displayMoreResults.value) "Weniger" else "Weitere", Modifier.clip(CircleShape).fillMaxWidth().clickable {
                                displayMoreResults.value = !displayMoreResults.value
                            }, color=theme.onPrimary, textAlign =  TextAlign.Center)
                        }
                    }
                }
            }
        }
        // The alpha is (sDp(50) − offset) / (sDp(340) − screen height). If sDp sums linearly, the
        // resting offset `screen − sDp(290)` gives 1 and the compact offset `sDp(50)` gives 0. The
        // panel is therefore fully visible only while the field is unfocused, and it sits behind
        // the search column through `zIndex(-10f)`.
        Column(Modifier.fillMaxWidth(0.8f).offset(y = sDp(-100, settings)).alpha(((-searchColumnOffset.value + sDp(50, settings)) / (-screenHeightDp + sDp(340, settings)))).background(theme.secondaryContainer.copy(alpha = 0.5f), RoundedCornerShape(sDp(30, settings))).padding(sDp(20, settings), sDp(10, settings)).animateContentSize().zIndex(-10f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            val freeRoomsExpand = remember { mutableStateOf(false) }
            // Turns the chevron upside down while the list is open.
            val arrowRotation = animateFloatAsState(
                targetValue = if(freeRoomsExpand.value) 180f else 0f,
                label = ""
            )
            // Holds either the seven loading placeholders or the rooms returned by the API.
            val freeRooms = remember { mutableStateListOf<RoomField>() }
            Row(Modifier.fillMaxWidth().clip(CircleShape).clickable {
                // Opening first fills seven placeholders (0..6) with names of 3 to 5 "T"s, so the
                // skeleton bars differ in width. It then marks the panel expanded before the
                // request resolves.
                if(!freeRoomsExpand.value) {
                    freeRooms.clear()

                    // Placeholder entries (id -1) are drawn as skeletons while loading
                    for (i in 0..6) freeRooms.add(RoomField("T".repeat((3..5).random()), -1))
                    freeRoomsExpand.value = true
                    // On success the placeholders are swapped for the real rooms. On failure a
                    // toast is shown and the panel is marked collapsed.
                    api.getFreeRooms()
                        .failed(SearchOverlayRoomsFailed(freeRooms, api, freeRoomsExpand))
                        .get(SearchOverlayRoomsLoaded(freeRooms, freeRoomsExpand))
                }else{
                    // Closing empties the list, and `animateContentSize` on the panel animates the
                    // shrink.
                    freeRooms.clear()
                    freeRoomsExpand.value = false
                }
            }, horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically){
                Row(horizontalArrangement = Arrangement.spacedBy(sDp(10, settings)), verticalAlignment = Alignment.CenterVertically){
                    Icon(imageVector = ImageVector.vectorResource(R.drawable.door), contentDescription = "Door", tint=theme.onPrimary)
                    Text("Freie Räume", color = theme.onPrimary)
                }
                Icon(imageVector = Icons.Rounded.KeyboardArrowDown, contentDescription = "Expand", Modifier.rotate(arrowRotation.value), tint = theme.onPrimary)
            }
            // Caps the room list at sDp(300) and makes it scroll beyond that.
            Column(Modifier.heightIn(min = 0.dp, max = sDp(300, settings)).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(sDp(3, settings)), horizontalAlignment = Alignment.Start) {
                // The top gap appears only when there are rows, so the collapsed panel stays tight
                // around its header.
                if(freeRooms.size != 0) Spacer(Modifier.height(sDp(10, settings)))
                // Both sorts are stable, so the second becomes the primary key. Names starting
                // with "R" come first, and each group keeps name order. For example, T12, R3, R10
                // becomes R10, R3, T12, because string order puts "R10" before "R3".
                freeRooms.sortedBy { it.name }.sortedBy { !it.name.startsWith("R") }.forEach { field ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clip(CircleShape)
                            .clickable(enabled = field.id != -1) {
                                renderTimetable(field)
                            }, horizontalArrangement = Arrangement.spacedBy(sDp(10, settings)), verticalAlignment = Alignment.CenterVertically){
                        Icon(imageVector = ImageVector.vectorResource(R.drawable.door), contentDescription = "Door", tint=theme.onPrimary)
                        // Placeholder rows (id −1) draw transparent text, which still sets the
                        // row's width, with the shimmer background in place of the letters.
                        Text(field.name, Modifier.then(if(field.id == -1) Modifier.skeleton(Color(0xFF444444)) else Modifier), color = if (field.id == -1) Color.Transparent else theme.onPrimary)
                    }
                }
            }
        }
    }
}
/**
 * Paints a circle-clipped shimmer behind the modified element. A three-stop gradient of `color` at
 * 40%, 100% and 40% alpha slides diagonally as an infinite transition sweeps its offset from 0 to
 * 1000 px, easing out over one second and restarting each time.
 */
@Composable
fun Modifier.skeleton(color: Color): Modifier {
    val shimmerColors = listOf(color.copy(alpha = 0.4f), color.copy(alpha = 1f), color.copy(alpha = 0.4f))

    val transition = rememberInfiniteTransition(label = "")
    val shimmerOffset = transition.animateFloat(
        initialValue = 0f,
        targetValue = 1000f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = 1000, delayMillis = 0, easing = EaseOut
            ), repeatMode = RepeatMode.Restart
        ), label = ""
    )

    // The gradient spans from (o−200, 100) to (o−100, 200), where o is the current offset. At o =
    // 250, for example, the bright stop lies midway between (50,100) and (150,200). Outside that
    // span the edge colour is extended, so the rest of the element shows the 40% tint.
    return this.background(
        brush = Brush.linearGradient(
            colors = shimmerColors,
            start = Offset(shimmerOffset.value - 200f, 100f),
            end = Offset(shimmerOffset.value - 100f, 200f)
        ),
        CircleShape
    )
}

/**
 * NFD splits a letter like "é" into "e" plus a combining accent, and the regex then deletes the
 * accent, giving "e". Characters with no decomposition pass through unchanged.
 */
fun CharSequence.unaccent(): String {
    return REGEX_UNACCENT.replace(Normalizer.normalize(this, Normalizer.Form.NFD), "")
}
/**
 * Filters, ranks and truncates searchables for a query. The query is trimmed and lowercased, and a
 * name matches if its lowercased, unaccented form contains the unaccented query. A teacher also
 * matches when `kz` contains the lowercased query, without accent removal. The chained `sortedBy`
 * calls are stable and use false-before-true, so the last one is the primary key. Ranking is:
 * names starting with the query, then names with a whole space-separated word equal to it, then a
 * case-sensitive match of the raw untrimmed input, then a lowercase match without unaccenting,
 * then input order. For example, "berg" ranks Bergmann, Anna Berg, Weinberg. The limit applies
 * only after all sorting.
 */
fun searchBy(allSearchables: List<Searchable>, searchValue: String, limit: Int): List<Searchable> {
    val searchBlock = searchValue.trim().lowercase()
    val searchBlockUnaccent = searchBlock.unaccent()
    return allSearchables.asSequence().filter { searchable ->
        searchable.name.lowercase().unaccent().contains(searchBlockUnaccent) || (searchable is TeacherField && searchable.kz.lowercase().contains(searchBlock))
    }.sortedBy {!it.name.lowercase().contains(searchBlock)}.sortedBy{ !it.name.contains(searchValue)}.sortedBy{
        // Splits on single spaces only, so a name part such as "Anna-Lena" counts as one word.
        !it.name.lowercase().split(" ").any { it.lowercase() == searchBlock }
    }.sortedBy{
        !it.name.lowercase().startsWith(searchBlock)
    }.take(limit).toList()
}
