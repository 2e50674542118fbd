/*
 * Draws the lesson blocks of a timetable and the time markers beside them, using Jetpack Compose.
 * LessonsComposable picks the layout. A slot with exactly one lesson goes to LessonComposable,
 * which draws a pill with the subject short name centred, the room on the left and the teacher on
 * the right, each with a tooltip. A slot with several lessons goes to CombinedLessonComposable,
 * which draws a gradient pill with every short name and an expand button, then one
 * LessonComposable row per lesson. Block heights come from the lesson duration in minutes
 * multiplied by settings.dpPerMinute. dashedBorder outlines free lessons, and TimelineComposable
 * shows start and end times joined by a dotted line.
 */
package com.cybenex.tame

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PaintingStyle
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Height is (endInMin - startInMin) * dpPerMinute; a 45-minute lesson at 2 dp per minute gives
 * 90.dp. Filler lessons keep that height but draw no background and no content. Free lessons get a
 * dotted outline, a struck-through name and onSecondary colours instead of onPrimary.
 */
@Composable
fun LessonComposable(
    modifier: Modifier,
    timetableLesson: TimetableLesson,
    theme: ColorScheme,
    settings: Settings,
    fields: SavedFields,
    blockWidth: Dp
) {
    // One config supplies both the fill colour and the short name, so the background and the
    // centred label always belong to the same subject.
    val lessonConfig = Settings.getLessonConfigByLesson(timetableLesson)
    Box(
        modifier = modifier.fillMaxWidth().let {
            // Filler: nothing is drawn. Free: dotted outline whose 5000 radius is far beyond any
            // block size, so the corners round fully like CircleShape. Otherwise: a solid pill in
            // the subject colour.
            if (!timetableLesson.isFiller()) {
                if (timetableLesson.timetableSubject.isFree) {
                    it.dashedBorder(4.sDp(settings), 5000.sDp(settings), theme.onSecondary)
                } else it.background(lessonConfig.color, CircleShape)
            } else it
        }.height((timetableLesson.run { endInMin - startInMin } * settings.dpPerMinute).dp)
            .padding(horizontal = 15.sDp(settings), vertical = 0.dp)
    ) {
        // The short name is measured here so the room and teacher texts can be told how much width
        // remains beside it.
        val textMeasurer = rememberTextMeasurer()
        val density = LocalDensity.current
        // This style must match the centred Text below (20.sp, W900, same decoration); if the two
        // differ, the measured width no longer matches what is drawn.
        val textStyle = TextStyle(
            fontSize = 20.sp,
            fontWeight = FontWeight.W900,
            textDecoration = if(timetableLesson.timetableSubject.isFree) TextDecoration.LineThrough else TextDecoration.None
        )
        val shortNameLayout = textMeasurer.measure(
            text = lessonConfig.short,
            style = textStyle
        )
        // Width left for both sides together. Taking each sDp as its plain dp value, a 300dp block
        // and a 40dp name leave 260dp, so each side gets 130 - 55 = 75dp.
        val width = blockWidth - with(density) { shortNameLayout.size.width.toDp() }
        // Space left on each side of the centered short name, minus padding, spacer and icon
        val maxOneSideWidth = width / 2 - 15.sDp(settings) - 10.sDp(settings) - 20.sDp(settings) - 10.sDp(settings)
        // Only real lessons get text; fillers stay an empty spacer of the right height.
        if(!timetableLesson.isFiller()){
            // The short name sits in its own centred Box rather than in the Row, so it stays
            // exactly centred however long the room or teacher text is. The side texts are capped
            // at maxOneSideWidth so they stop before reaching it.
            Box(
                Modifier.align(Alignment.Center)
            ) {
                // Pressing the short name reveals "course - full name".
                TooltipBox(
                    positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
                    tooltip = {
                        Text(
                            text = timetableLesson.timetableSubject.run { "$course - $fullName" },
                            modifier = Modifier.background(theme.tertiaryContainer, CircleShape).padding(
                                10.sDp(
                                    settings
                                ), 5.sDp(settings)
                            ),
                            color = theme.onPrimary
                        )
                    },
                    state = rememberTooltipState()
                ) {

                    Text(
                        text = lessonConfig.short,
                        modifier = Modifier.align(Alignment.Center),
                        color = if(timetableLesson.timetableSubject.isFree) theme.onSecondary else theme.onPrimary,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.W900,
                        textDecoration = if(timetableLesson.timetableSubject.isFree) TextDecoration.LineThrough else TextDecoration.None
                    )
                }
            }
            // SpaceBetween pins the room group to the left edge and the teacher group to the
            // right, leaving the middle free for the centred name.
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                TooltipBox(
                    positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
                    tooltip = {
                        Text(
                            text = timetableLesson.timetableRoom.name,
                            modifier = Modifier.background(theme.tertiaryContainer, CircleShape).padding(
                                10.sDp(
                                    settings
                                ), 5.sDp(settings)
                            ),
                            color = theme.onPrimary
                        )
                    },
                    state = rememberTooltipState()
                ){
                    Row(
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Icon, spacer, then text: the door icon sits on the outer left edge and
                        // the text grows inward toward the centre.
                        Icon(
                            imageVector = ImageVector.vectorResource(R.drawable.door),
                            contentDescription = "Room",
                            modifier = Modifier.size(
                                20.sDp(
                                    settings
                                )
                            ),
                            tint = if(timetableLesson.timetableSubject.isFree) theme.onSecondary else theme.onPrimary
                        )
                        Spacer(Modifier.width(10.sDp(
                            settings
                        )))
                        // A blank room name is shown as "Keiner". The width cap plus single-line
                        // ellipsis stops a long name from overlapping the centred short name.
                        Text(
                            text = timetableLesson.timetableRoom.name.ifBlank { "Keiner" } + timetableLesson.timetableRoom.isChange.If("!", ""),
                            modifier = Modifier.widthIn(
                                0.dp, maxOneSideWidth
                            ),
                            color = if(timetableLesson.timetableSubject.isFree) theme.onSecondary else theme.onPrimary,
                            fontSize = 18.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                }
                // The tooltip looks up the teacher whose kz equals the lesson's teacher name. If
                // one is found it shows "name - teacher.name"; otherwise it shows the name alone.
                TooltipBox(
                    positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
                    tooltip = {
                        val teacher: TeacherField? = fields.teachers.find { it.kz == timetableLesson.timetableTeacher.name}
                        Text(
                            text = timetableLesson.timetableTeacher.name + if(teacher==null) "" else " - "+teacher.name,
                            modifier = Modifier.background(theme.tertiaryContainer, CircleShape).padding(
                                10.sDp(
                                    settings
                                ), 5.sDp(settings)
                            ),
                            color = theme.onPrimary
                        )
                    },
                    state = rememberTooltipState()
                ){
                    Row(
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Mirror of the room group: text, spacer, then icon, so the teacher icon
                        // lands on the outer right edge. A blank formatted teacher becomes
                        // "Keiner".
                        Text(
                            text = settings.formatTeacher(timetableLesson.timetableTeacher, fields.teachers)
                                .ifBlank { "Keiner" },
                            modifier = Modifier.widthIn(
                                0.dp, maxOneSideWidth
                            ),
                            color = if(timetableLesson.timetableSubject.isFree) theme.onSecondary else theme.onPrimary,
                            fontSize = 18.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                        Spacer(Modifier.width(10.sDp(settings)))
                        Icon(
                            imageVector = ImageVector.vectorResource(R.drawable.teacher),
                            contentDescription = "Teacher",
                            modifier = Modifier.size(20.sDp(settings)),
                            tint = if(timetableLesson.timetableSubject.isFree) theme.onSecondary else theme.onPrimary
                        )
                    }
                }
            }
        }
    }
}

/**
 * The Column height animates toward the given height and clips, so the per-lesson rows below the
 * header show only as far as that height reaches. The header pill's own height comes from the
 * first lesson's duration.
 */
@Composable
fun CombinedLessonComposable(
    timetableLessons: List<TimetableLesson>,
    theme: ColorScheme,
    settings: Settings,
    fields: SavedFields,
    isExpanded: Boolean,
    height: Dp,
    blockWidth: Dp,
    expand: () -> Unit
){
    // A spring animation that re-targets smoothly whenever the caller passes a new height.
    val animatedHeight by animateDpAsState(
        targetValue = height,
        animationSpec = spring(
            stiffness = Spring.StiffnessMediumLow
        ), label = ""
    )
    // Each lesson gets two colour stops, at 5% and 95% of its equal slice. This gives solid bands
    // with short blends between them. For two lessons the stops are 0.025 and 0.475 for the first
    // colour, then 0.525 and 0.975 for the second.
    val gradientColors = mutableListOf<Pair<Float, Color>>()
    timetableLessons.forEachIndexed { i, it ->
        val color = if(it.timetableSubject.isFree) theme.secondaryContainer else Settings.getLessonConfigByLesson(it).color
        gradientColors += Pair((i + .05f) / timetableLessons.size, color)
        gradientColors += Pair((i + .95f) / timetableLessons.size, color)
    }
    Column(
        Modifier.height(animatedHeight).clipToBounds(),
        verticalArrangement = Arrangement.spacedBy(10.sDp(settings))
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) makes the pill take all width not used by the 10dp spacer and 40dp
            // button. linearGradient with no offsets runs diagonally across the box.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .background(
                        Brush.linearGradient(*gradientColors.toTypedArray()),
                        CircleShape
                    )
                    .height((timetableLessons[0].run { endInMin - startInMin} * settings.dpPerMinute).dp)
            ) {

                Row(
                    modifier = Modifier.fillMaxSize(),
                    horizontalArrangement = Arrangement.SpaceAround,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Every label has equal weight, matching the gradient's equal slices, so each
                    // short name sits over its own colour band.
                    timetableLessons.forEach {
                        Text(
                            text = Settings.getLessonConfigByLesson(it).short,
                            modifier = Modifier.weight(1f),
                            color = if(it.timetableSubject.isFree) theme.onSecondary else theme.onPrimary,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.W900,
                            textDecoration = if(it.timetableSubject.isFree) TextDecoration.LineThrough else TextDecoration.None,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
            Spacer(Modifier.width(10.sDp(settings)))
            // The button only calls expand; the rotation and the revealed height both follow the
            // isExpanded and height values that come back in.
            IconButton(expand, Modifier.width(40.sDp(settings))) {
                // The up-arrow turns -180° to point down while expanded, using the same spring
                // stiffness as the height animation.
                val rotationAnimated by animateFloatAsState(
                    if (isExpanded) -180f else 0f,
                    spring(
                        stiffness = Spring.StiffnessMediumLow
                    ), label = ""
                )
                Icon(
                    Icons.Default.KeyboardArrowUp,
                    "Weitere",
                    Modifier.rotate(rotationAnimated)
                )
            }
        }
        // Each row shrinks the block by 50 and adds a 50 spacer. This equals the header's 10
        // spacer plus the 40 button, so every lesson pill lines up under the gradient pill.
        for(it in timetableLessons){
            Row(
                verticalAlignment = Alignment.Top
            ) {
                // clipToBounds keeps each lesson's drawing inside its own row while the parent
                // height is still animating.
                LessonComposable(
                    Modifier.weight(1f).clipToBounds(),
                    it,
                    theme,
                    settings,
                    fields,
                    blockWidth - 50.sDp(settings)
                )
                Spacer(Modifier.width(50.sDp(settings)))
            }
        }
    }
}

/**
 * Exactly one lesson takes the single layout. Any other count goes to the combined layout, which
 * is the only one that uses isExpanded, height and expand.
 */
@Composable
fun LessonsComposable(
    timetableLessons: List<TimetableLesson>,
    theme: ColorScheme,
    settings: Settings,
    fields: SavedFields,
    isExpanded: Boolean,
    height: Dp,
    blockWidth: Dp,
    expand: () -> Unit
) {
    if (timetableLessons.size == 1) {
        LessonComposable(
            Modifier,
            timetableLessons[0],
            theme,
            settings,
            fields,
            blockWidth
        )
    } else {
        CombinedLessonComposable(
            timetableLessons,
            theme,
            settings,
            fields,
            isExpanded,
            height,
            blockWidth,
            expand
        )
    }
}
/**
 * The rectangle is inset by the stroke width on every side. Because a stroke is centred on its
 * path, half of it reaches outward; a 4px stroke spans 2px to 6px from the edge and stays inside
 * the bounds.
 */
fun Modifier.dashedBorder(width: Dp, radius: Dp, color: Color) = drawBehind {
    drawIntoCanvas {
        it.drawRoundRect(
            width.toPx(),
            width.toPx(),
            size.width - width.toPx(),
            size.height - width.toPx(),
            radius.toPx(),
            radius.toPx(),
            Paint().apply {
                strokeWidth = width.toPx()
                this.color = color
                this.style = PaintingStyle.Stroke
                strokeCap = StrokeCap.Round
                // Each dash is 0.1px long with a 20px gap. Round caps turn every dash into a dot
                // whose diameter is the stroke width, giving a dotted outline.
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(.1f, 20f))
            }
        )
    }
}
/**
 * Start time on top, a dotted vertical line filling the rest, end time at the bottom. The height
 * animates with the same spring as the combined block so both columns grow together.
 */
@Composable
fun TimelineComposable(
    timetableLesson: TimetableLesson,
    theme: ColorScheme,
    height: Dp
){
    val animatedHeight by animateDpAsState(
        targetValue = height,
        animationSpec = spring(
            stiffness = Spring.StiffnessMediumLow
        ), label = ""
    )
    Column(
        Modifier.height(animatedHeight),
        horizontalAlignment = Alignment.CenterHorizontally
    ){
        // Minutes since midnight become H:MM with zero-padded minutes and unpadded hours: 495
        // gives "8:15", 540 gives "9:00".
        Text(
            "${timetableLesson.startInMin / 60}:${(timetableLesson.startInMin % 60).toString().padStart(2, '0')}",
            color = theme.onPrimary
        )
        // weight(1f) gives the Canvas all height left between the two texts. With no width set, x
        // = 0 falls on the column's centre line. Dots are 4px wide with 7px gaps.
        Canvas(modifier = Modifier.weight(1f)) {
            drawLine(
                theme.onSecondary,
                Offset(0f, 0f),
                Offset(0f, size.height),
                strokeWidth = 4f,
                cap = StrokeCap.Round,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(.1f, 7f))
            )
        }
        // The end time uses the same H:MM formatting as the start.
        Text(
            "${timetableLesson.endInMin / 60}:${(timetableLesson.endInMin % 60).toString().padStart(2, '0')}",
            color = theme.onPrimary
        )
    }
}
