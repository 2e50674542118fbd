/*
 * Renders a pill-shaped floating bar of four round icon buttons, and provides helpers for drawing
 * digits and converting units. FloatingNavBar holds no state of its own. The caller passes the
 * selected tab index and receives the tapped index through openTab, then recomposes with the new
 * tab to move the highlight. drawNumber builds a path for one digit from arcs and lines and hands
 * it to drawNumberPath, which strokes it in white. The two extension properties convert between Dp
 * and TextUnit through the current LocalDensity, so they can only be read during composition.
 */
package com.cybenex.tame

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

@Composable
fun FloatingNavBar(
    tab: Int,
    settings: Settings,
    theme: ColorScheme,
    openTab: (Int)->Unit,
){
    // All four buttons share both modifiers, with every size passed through sDp with the current
    // settings. The 40-unit icon box leaves a 30-unit glyph after its 5-unit padding, centred in
    // the 45-unit button area.
    val iconAreaModifier = Modifier.size(sDp(45, settings))
    val iconModifier = Modifier
        .size(sDp(40, settings))
        .padding(sDp(5,settings))
    // Each button compares tab with its own fixed index to pick active or nonActive, so a tab
    // outside 0..3 leaves every button unhighlighted.
    val nonActive =  theme.secondaryContainer
    val active =  theme.tertiaryContainer
    Row(
        modifier = Modifier
            .background(
                theme.primaryContainer,
                CircleShape
            )
            .padding(sDp(20, settings)),
        horizontalArrangement = Arrangement.spacedBy(sDp(25,settings)),
        verticalAlignment = Alignment.Top
    ) {
        // The indices 0 to 3 given to openTab follow the on-screen order and must match the tab
        // values the caller uses to mark the selection.
        IconButton(
            onClick = {
                openTab(0)
            },
            modifier = iconAreaModifier
                .background(
                    if (tab == 0) active else nonActive,
                    CircleShape
                )
        ) {
            Icon(
                imageVector = ImageVector.vectorResource(R.drawable.timeline),
                contentDescription = "Timeline",
                modifier = iconModifier,
                tint = theme.onPrimary
            )
        }
        IconButton(
            onClick = {
                openTab(1)
            },
            modifier = iconAreaModifier
                .background(
                    if (tab == 1) active else nonActive,
                    CircleShape
                )
        ) {
            Icon(
                imageVector = ImageVector.vectorResource(R.drawable.pin),
                contentDescription = "Pinned",
                modifier = iconModifier,
                tint = theme.onPrimary
            )
        }
        // The badge lambda emits a red Badge with empty content, which is a plain dot, only while
        // settings.updateToVersion is non-null. Otherwise the settings button shows alone.
        BadgedBox(
            badge = {
                if(settings.updateToVersion != null){
                    Badge(containerColor = Color.Red) {

                    }
                }
            }
        ){
            IconButton(
                onClick = {
                    openTab(2)
                },
                modifier = iconAreaModifier
                    .background(
                        if (tab == 2) active else nonActive,
                        CircleShape
                    )
            ) {
                Icon(
                    imageVector = ImageVector.vectorResource(R.drawable.setting),
                    contentDescription = "Settings",
                    modifier = iconModifier,
                    tint = theme.onPrimary
                )
            }
        }
        IconButton(
            onClick = {
                openTab(3)
            },
            modifier = iconAreaModifier
                .background(
                    if (tab == 3) active else nonActive,
                    CircleShape
                )
        ) {
            Icon(
                imageVector = ImageVector.vectorResource(R.drawable.search),
                contentDescription = "Search",
                modifier = iconModifier,
                tint = theme.onPrimary
            )
        }
    }
}
// Draws a single digit as white stroked path segments, two line heights tall
internal fun DrawScope.drawNumber(c: Char, lw: Float, lineHeight: Float, width: Float, x: Float, y: Float) {
    // digitToInt throws IllegalArgumentException for any char that is not a decimal digit, so only
    // '0' to '9' reach these ten cases, each building and stroking its own Path.
    when(c.digitToInt()){
        // Each glyph fits a box width wide and 2*lineHeight tall, made of two ellipse bounds of
        // height lineHeight whose Rect top and bottom are given swapped. The shapes read upright
        // only when y+2*lineHeight is the glyph's head and y its foot, as 7 shows by putting its
        // bar at y+2*lineHeight. For 0, the half-arcs of both ellipses are joined by straight
        // sides lineHeight apart.
        0 -> Path().apply {
            arcTo(Rect(x, y+lineHeight*2,x+width,y+lineHeight),180f,180f,true)
            lineTo(x+width, y+lineHeight*0.5f)
            arcTo(Rect(x, y+lineHeight*1,x+width,y),0f,180f,false)
            lineTo(x, y+lineHeight*1.5f)
            drawNumberPath(this,lw)
        }
        1 -> Path().apply {
            moveTo(x+width*0.75f,y)
            lineTo(x+width*0.75f,y+lineHeight*2)
            lineTo(x+width*0.25f,y+lineHeight*2)
            drawNumberPath(this,lw)
        }
        2 -> Path().apply {
            arcTo(Rect(x, y+lineHeight*2,x+width,y+lineHeight),-135f,180f,true)
            lineTo(x, y)
            lineTo(x+width, y)
            drawNumberPath(this,lw)
        }
        3 -> Path().apply {
            // Both arcs use forceMoveTo true, so they form two separate contours that meet near
            // the middle line rather than one connected stroke.
            arcTo(Rect(x, y+lineHeight*2,x+width,y+lineHeight),-135f,225f,true)
            arcTo(Rect(x, y+lineHeight*1,x+width,y),-90f,225f,true)
            drawNumberPath(this,lw)
        }
        4 -> Path().apply {
            moveTo(x,y+lineHeight*2)
            lineTo(x,y+lineHeight)
            lineTo(x+width,y+lineHeight)
            lineTo(x+width,y+lineHeight*2-lw/2)
            lineTo(x+width,y)
            drawNumberPath(this,lw)
        }
        5 -> Path().apply {
            moveTo(x+width,y+lineHeight*2)
            lineTo(x,y+lineHeight*2)
            lineTo(x,y+lineHeight)
            lineTo(x+width/2-lw/2,y+lineHeight)
            arcTo(Rect(x, y+lineHeight*1,x+width,y),-90f,180f,true)
            lineTo(x, y)
            drawNumberPath(this,lw)
        }
        6 -> Path().apply {
            arcTo(Rect(x, y+lineHeight*2,x+width,y+lineHeight),180f,135f,true)
            // This sweep, like the ones for 8 and 9, is 359 degrees, so the loop stops one degree
            // short of closing on itself.
            arcTo(Rect(x, y+lineHeight*1,x+width,y),-180f,359f,true)
            lineTo(x, y+lineHeight*1.5f+lw/2)
            drawNumberPath(this,lw)

        }
        7 -> Path().apply {
            moveTo(x,y+lineHeight*2)
            lineTo(x+width,y+lineHeight*2)
            lineTo(x, y)
            drawNumberPath(this,lw)
        }
        8 -> Path().apply {
            arcTo(Rect(x, y+lineHeight*2,x+width,y+lineHeight),0f,359f,true)
            arcTo(Rect(x, y+lineHeight*1,x+width,y),0f,359f,true)
            drawNumberPath(this,lw)
        }
        9 -> Path().apply {
            arcTo(Rect(x, y+lineHeight*1,x+width,y),0f,135f,true)
            arcTo(Rect(x, y+lineHeight*2,x+width,y+lineHeight),0f,359f,true)
            lineTo(x+width, y+lineHeight*0.5f-lw/2)
            drawNumberPath(this,lw)
        }
    }
}
/**
 * Square caps extend each open end by lw/2 past its end point, and bevel joins cut the corners
 * where segments meet. Every digit is stroked in the same width, colour and style.
 */
private fun DrawScope.drawNumberPath(it: Path, lw: Float){
    drawPath(
        it,
        Color.White,
        style = Stroke(
            lw,
            cap = StrokeCap.Square,
            join = StrokeJoin.Bevel
        ),
    )
}
val Dp.sp: TextUnit @Composable get(){
    val lcl = LocalDensity.current
    // Dividing by density and fontScale cancels both, so the text draws at the same pixel size as
    // the Dp. At density 2 and fontScale 1.5, 10.dp is 20px, which gives 6.67sp and draws at 20px.
    return (lcl.run{this@sp.toPx()} / (lcl.density * lcl.fontScale)).sp
}
/**
 * With linear font scaling at density 2 and fontScale 1.5, 10.sp is 30px through toPx, which
 * applies fontScale. Dividing by density alone gives 15.dp, so unlike Dp.sp the result keeps the
 * user's font scaling.
 */
val TextUnit.dp: Dp @Composable get(){
    val lcl = LocalDensity.current
    return Dp(lcl.run{this@dp.toPx()} / lcl.density)
}
