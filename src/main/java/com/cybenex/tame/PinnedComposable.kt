/*
 * Renders a scrollable list of pinned searchables as pill-shaped rows, each with a type icon, a
 * name and an optional pin toggle. PinnedComposable reads the pins from api and passes that same
 * list to every row, so each row can set its starting pin state without another query. Tapping a
 * row calls the supplied callback, which returns a Promise, and the row shows a skeleton until
 * that promise completes or fails. The pin button calls api.pinClick and flips the row's local pin
 * state.
 */
package com.cybenex.tame

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun PinnedComposable(
    settings: Settings,
    theme: ColorScheme,
    api: API,
    renderTimetable: (Searchable) -> Promise<*>
) {
    // Read again on every recomposition, then shared with each row as allPinned.
    val allPins = api.getAllPins()
    Column(
        verticalArrangement = Arrangement.spacedBy(15.dp),
        modifier = Modifier.verticalScroll(rememberScrollState())
        ) {
        // Every row here gets showPin true and the same allPins list, so its first pin icon is
        // filled when the item matches an entry.
        allPins.map {
            SearchableComposable(it, api, settings, theme, allPins, true, renderTimetable)
        }
    }
}

@Composable
fun SearchableComposable(
    it: Searchable,
    api: API,
    settings: Settings,
    theme: ColorScheme,
    allPinned: List<Searchable> = api.getAllPins(),
    showPin: Boolean = true,
    onClick: (Searchable) -> Promise<*>
) {
    // Held per row across recompositions, and it picks between the skeleton and the plain
    // background.
    var isLoading by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if(isLoading) Modifier.skeleton(theme.tertiaryContainer)
                else Modifier.background(theme.primaryContainer, CircleShape)
            )
            .clip(CircleShape)
            .clickable {
                // Both outcomes clear the flag, so a failed load does not leave the skeleton in
                // place.
                onClick(it)
                    .complete { isLoading = false }
                    .failed { isLoading = false }
                isLoading = true
            }
            .padding(vertical = sDp(10, settings), horizontal = sDp(20, settings)),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the icon and name the leftover width, which keeps the pin button at the
        // right edge and lets long names ellipsize.
        Row(
            horizontalArrangement = Arrangement.spacedBy(sDp(20, settings)),
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.weight(1f)
        ){
            // The when covers all four SearchableEnum cases, and the enum name serves as the
            // content description.
            Icon(
                when(it.type){
                    SearchableEnum.Student ->
                        ImageVector.vectorResource(R.drawable.person)
                    SearchableEnum.Room ->
                        ImageVector.vectorResource(R.drawable.door)
                    SearchableEnum.Clazz ->
                        ImageVector.vectorResource(R.drawable.clazz)
                    SearchableEnum.Teacher ->
                        ImageVector.vectorResource(R.drawable.teacher)
                },
                it.type.name, modifier = Modifier.size(sDp(15, settings)),
                tint = theme.onPrimary
            )
            // A TeacherField also shows kz in brackets, so name "A" with kz "B" reads "A (B)".
            Text(
                it.name + if (it is TeacherField) " (" + it.kz + ")"
                        else "",
                modifier = Modifier,
                color = theme.onPrimary,
                fontSize = 18.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        if(showPin){
            // Keyed on the searchable, so a different item recomputes its state with equal against
            // allPinned.
            var isPinned by remember(it){ mutableStateOf(allPinned
                .any { pin ->
                    pin.equal(it)
                }) }
            IconButton(
                {
                    // The local flag is flipped directly instead of reading the pins again, so the
                    // icon changes at once.
                    api.pinClick(it)
                    isPinned = !isPinned

                },
                modifier = Modifier.size(sDp(25, settings)),
            ) {
                // The filled or outline icon follows isPinned and has an empty content
                // description.
                Icon(ImageVector.vectorResource(if(isPinned) R.drawable.pinfilled else R.drawable.pin),
                    "", modifier = Modifier.size(sDp(25, settings)), tint = theme.onPrimary)
            }
        }
    }
}
