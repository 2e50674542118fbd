/*
 * Renders the settings overlay as a scrollable column whose content depends on a remembered
 * SubMenu value. The stored room, class, student and teacher lists are loaded once through
 * SavedFields.getByPrefs, and its callback replaces them when newer lists arrive. The teacher-name
 * previews and the default-person search are built from these lists. Edits never change settings
 * in place: each one goes to onChange as a copied Settings. SettingRow draws every clickable
 * pill-shaped entry and highlights the selected one.
 */
package com.cybenex.tame

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/**
 * The settings screen. MAIN lists the sub-menus; each sub-menu leads back to MAIN. Every change
 * goes out through onChange as a new Settings.
 */
@Composable
fun SettingOverlay(settings: Settings, theme: ColorScheme, api: API, onChange: (Settings) -> Unit) {
    // Starts on MAIN whenever the overlay enters composition. Picking a row switches the sub-menu,
    // and the Zurück row switches back.
    var subMenu by remember { mutableStateOf(SubMenu.MAIN) }
    // Lets the loading callback update the remembered fields once they are retrieved
    var setSavedFieldsSetter: (SavedFields) -> Unit = {}
    // The getByPrefs result is remembered, so the load starts only in the first composition. Its
    // callback reaches this state through setSavedFieldsSetter.
    var fields by remember {
        mutableStateOf(SavedFields.getByPrefs(api.prefs, api) {
            setSavedFieldsSetter(it)
        })
    }
    // The remembered callback captured the first composition's setter variable, and this
    // assignment points it at the fields state. Without the assignment, late-loaded lists would be
    // dropped and the overlay would keep the initial ones.
    setSavedFieldsSetter = { fields = it }
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(sDp(10, settings)),
        horizontalAlignment = Alignment.Start
    ) {
        // Every sub-menu gets a back row at the top. MAIN has none because it is the root.
        if (subMenu != SubMenu.MAIN) {
            SettingRow("Zurück", settings, theme) { subMenu = SubMenu.MAIN }
        }
        when (subMenu) {
            SubMenu.MAIN -> {
                SettingRow("Lehrernamen", settings, theme) { subMenu = SubMenu.TEACHERNAME }
                // Shows the name of the current default, so the row updates after a pick in
                // DEFAULTSTUDENT changes settings.
                SettingRow("Standardstundenplan: ${settings.defaultPerson.name}", settings, theme) { subMenu = SubMenu.DEFAULTSTUDENT }
                SettingRow("Fächer", settings, theme) { subMenu = SubMenu.SUBJECT }
                // When updateToVersion is set, the row adds a note and switches to onError color.
                // Otherwise it uses the normal text color.
                SettingRow("Update" + (settings.updateToVersion != null).If(" (neue Version)", ""), settings, theme, if (settings.updateToVersion != null) theme.onError else theme.onPrimary) { subMenu = SubMenu.UPDATE }
                Text("Zoom: ${settings.zoom}", color = theme.onPrimary, fontSize = 18.sp)
                // The range 5 to 20 with 14 intermediate steps gives sixteen whole positions. Each
                // move rounds the position, for example 12.4 becomes 12, and passes it through
                // getZoom to produce the new dpPerMinute.
                Slider(
                    value = settings.zoom.toFloat(),
                    onValueChange = { onChange(settings.copy(dpPerMinute = settings.getZoom(it.roundToInt()))) },
                    valueRange = 5f..20f,
                    steps = 14,
                    colors = SliderDefaults.colors(thumbColor = theme.onPrimary, activeTrackColor = theme.onPrimary, inactiveTrackColor = theme.tertiaryContainer)
                )
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text("Verlauf speichern", color = theme.onPrimary, fontSize = 18.sp)
                    // Turning the switch on or off sends a copy of settings with only hasHistory
                    // changed.
                    Switch(
                        checked = settings.hasHistory,
                        onCheckedChange = { onChange(settings.copy(hasHistory = it)) },
                        colors = SwitchDefaults.colors(checkedTrackColor = theme.tertiaryContainer, uncheckedTrackColor = theme.primaryContainer)
                    )
                }
            }
            SubMenu.TEACHERNAME -> {
                // Each format is shown on the first stored teacher; without one, by its name.
                val teacher = fields.teachers.firstOrNull()
                // One row is drawn for each TeacherNames entry. The row equal to
                // settings.teacherFormat is highlighted.
                for (format in TeacherNames.entries) {
                    // The preview formats the teacher with a copied Settings that uses this
                    // format. The real settings stay unchanged until the row is clicked.
                    val example = if (teacher == null) format.name
                        else settings.copy(teacherNames = format).formatTeacher(TimetableTeacher(teacher.kz, false), fields.teachers)
                    SettingRow(example, settings, theme, selected = format == settings.teacherFormat) {
                        onChange(settings.copy(teacherNames = format))
                    }
                }
            }
            SubMenu.DEFAULTSTUDENT -> {
                // The search text is remembered inside this branch. It is forgotten when the
                // sub-menu is left and starts empty on return.
                var search by remember { mutableStateOf("") }
                TextField(
                    value = search,
                    onValueChange = { search = it },
                    modifier = Modifier.clip(CircleShape),
                    placeholder = { Text("Suche") },
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = theme.tertiaryContainer,
                        unfocusedContainerColor = theme.tertiaryContainer,
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent
                    )
                )
                // All four lists are searched together with the same limit of two that the
                // onboarding search uses.
                val searchSpace = fields.rooms + fields.clazzes + fields.students + fields.teachers
                for (searchable in searchBy(searchSpace, search, 2)) {
                    // Pins are hidden here because a click picks the default rather than pinning
                    // it.
                    SearchableComposable(searchable, api, settings, theme, showPin = false) { searchable ->
                        subMenu = SubMenu.MAIN
                        // The overlay returns to MAIN before the new defaultPerson is sent. The
                        // Promise result is ignored.
                        Promise {
                            onChange(settings.copy(defaultPerson = searchable))
                        }.get {}
                    }
                }
            }
            SubMenu.SUBJECT -> {
                // This list is read-only. Each row shows a subject's short name in its configured
                // color next to its search text.
                for (lessonConfig in Settings.subjectColors) {
                    Row(horizontalArrangement = Arrangement.spacedBy(sDp(20, settings)), verticalAlignment = Alignment.CenterVertically) {
                        Text(lessonConfig.short, color = lessonConfig.color, fontSize = 18.sp, fontWeight = FontWeight.W900)
                        Text(lessonConfig.search, color = theme.onPrimary, fontSize = 18.sp)
                    }
                }
            }
            SubMenu.UPDATE -> {
                Text("Installierte Version: ${API.CURRENTVERSION}", color = theme.onPrimary, fontSize = 18.sp)
                // Without a pending version, the second line says that none is available.
                Text(settings.updateToVersion?.let { "Neue Version: $it" } ?: "Keine neue Version verfügbar", color = theme.onPrimary, fontSize = 18.sp)
            }
        }
    }
}

/**
 * The background is drawn before the clip and clickable modifiers, so the ripple stays inside the
 * circle. Padding comes last, so the padded area also responds to clicks.
 */
@Composable
private fun SettingRow(text: String, settings: Settings, theme: ColorScheme, color: Color = theme.onPrimary, selected: Boolean = false, onClick: () -> Unit) =
    Text(
        text,
        Modifier
            .fillMaxWidth()
            .background(if (selected) theme.tertiaryContainer else theme.primaryContainer, CircleShape)
            .clip(CircleShape)
            .clickable(onClick = onClick)
            .padding(vertical = sDp(10, settings), horizontal = sDp(20, settings)),
        color = color,
        fontSize = 18.sp
    )
