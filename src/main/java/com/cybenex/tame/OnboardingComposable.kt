/*
 * Drives a first-launch onboarding overlay through numbered steps kept in a remembered counter.
 * Step 1 only shows a greeting. Step 2 moves on only when the typed text matches a fixed hash.
 * Step 3 offers a search over saved rooms, classes, students and teachers. Picking a result stores
 * it as the default person, pins it, ends onboarding and renders its timetable. Progress dots, the
 * buttons and a bottom spacer all read the same step and keyboard state.
 */
package com.cybenex.tame

import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
fun OnboardOverlay(
    settings: Settings,
    prefs: SharedPreferences,
    theme: ColorScheme,
    api: API,
    renderTimetable: (searchable: Searchable) -> Unit,
    updateSettings: (newSettings: Settings) -> Unit,
    endOnboarding: () -> Unit
) {
    // The step starts at 1 and survives recomposition. Both text fields write isKeyboardOpen
    // through their focus listeners, and the bottom spacer reads it.
    val step = remember { mutableIntStateOf(1) }
    var isKeyboardOpen by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            when (step.intValue) {
                1 -> "Lass uns kurz Tame einrichten"
                2 -> "Gib kurz das Untis Passwort ein"
                3 -> "Welcher Stundenplan soll beim Appstart aufgerufen werden?"
                else -> ""
            },
            color = theme.onPrimary,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(40.dp))
        // Step 1 has no input of its own. Its only way forward is the Weiter button, which
        // increments the step only on steps other than 2 and 3.
        when (step.intValue) {
            1 -> {}
            2 -> {
                // This state lives in the step-2 branch, so it is dropped when the step changes.
                var value by remember { mutableStateOf("") }
                // Each keystroke compares the whole entry's hashCode with a fixed value. A match
                // is the only shown way from step 2 to step 3.
                TextField(
                    value = value,
                    onValueChange = { value = it; if(value.hashCode()==-1788811680) step.intValue++ },
                    modifier = Modifier.clip(CircleShape).onFocusChanged { isKeyboardOpen = it.hasFocus },
                    placeholder = { Text("Passwort") },
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = theme.tertiaryContainer,
                        unfocusedContainerColor = theme.tertiaryContainer,
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent
                    )
                )
                Spacer(Modifier.height(40.dp))
            }
            3 -> {
                // The search text starts empty and is remembered only while step 3 is shown.
                var search by remember { mutableStateOf("") }
                // Lets the loading callback update the remembered fields once they are retrieved
                var setSavedFieldsSetter: (SavedFields) -> Unit = {}
                var fields by remember {
                    mutableStateOf(SavedFields.getByPrefs(prefs, api) {
                        setSavedFieldsSetter(it)
                    })
                }
                setSavedFieldsSetter = { fields = it }
                TextField(
                    value = search,
                    onValueChange = { search = it },
                    modifier = Modifier.clip(CircleShape).onFocusChanged { isKeyboardOpen = it.hasFocus },
                    placeholder = { Text("Suche") },
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = theme.tertiaryContainer,
                        unfocusedContainerColor = theme.tertiaryContainer,
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent
                    )
                )
                Spacer(Modifier.height(10.dp))
                // All four lists are joined into one search space in the order rooms, classes,
                // students, teachers.
                val searchSpace = fields.rooms + fields.clazzes + fields.students + fields.teachers
                val tops = searchBy(searchSpace, search, 2)
                // Sizes here use sDp with settings, unlike the fixed dp used elsewhere in this
                // overlay.
                Column(Modifier.background(theme.error, RoundedCornerShape(40.sDp(settings))).padding(20.sDp(settings)).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.sDp(settings)), horizontalAlignment = Alignment.Start) {
                    for (searchable in tops) {
                        SearchableComposable(searchable, api, settings, theme, allPinned = api.getAllPins(), showPin = false) { searchable ->
                            Promise {
                                updateSettings(settings.copy(defaultPerson = searchable))
                                api.pinClick(searchable)
                                endOnboarding()
                                renderTimetable(searchable)
                            }.get{
                                // Do nothing
                            }
                        }
                    }
                }
                Spacer(Modifier.height(40.dp))
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
            // This draws three dots. Every dot up to the current step is filled. For example, at
            // step 2 the first two dots use onPrimary and the third uses tertiaryContainer.
            for (i in 1..3) {
                Box(
                    Modifier.background(if (i <= step.intValue) theme.onPrimary else theme.tertiaryContainer,
                    CircleShape).padding(5.dp)
                )
            }
        }
        Spacer(Modifier.height(20.dp))
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // The finish button is enabled from step 3 onward. Before that, its label is drawn in
            // onSecondary.
            Button(onClick = {
                if (step.intValue > 2) endOnboarding()
            }, enabled = step.intValue > 2, colors = ButtonDefaults.outlinedButtonColors()) {
                Text("Beenden", color = if (step.intValue > 2) theme.onPrimary else theme.onSecondary)
            }
            if (step.intValue != 4) {
                // On steps 2 and 3 this button gets an empty handler, so only the password match
                // or choosing a timetable can move past those steps.
                OutlinedButton(onClick = if (step.intValue != 2 && step.intValue != 3) {
                    { step.intValue++ }
                } else {
                    {}
                }) {
                    Text("Weiter", color = theme.onPrimary)
                }
            }
        }
        // The spacer is a quarter of the screen height while a field has focus, and 0 otherwise.
        // For example, a screen 800dp tall gives 200dp, which pushes the column's content upward.
        val bottomCutout = if (isKeyboardOpen) LocalConfiguration.current.screenHeightDp.dp / 4 else 0.dp
        Spacer(Modifier.height(bottomCutout))
    }
}
