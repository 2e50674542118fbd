/*
 * Draws a full-screen overlay: a half-transparent tertiaryContainer backdrop with a centred column
 * holding a large title and, below it, a rounded panel that hosts the caller's content. The
 * panel's maximum height and corner radius are passed through sDp with settings, while its width
 * is 85% of the column's and its inner padding is a fixed 30 dp.
 */
package com.cybenex.tame

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun Overlay(title: String, theme: ColorScheme, settings: Settings, content: @Composable () -> Unit){
    // The outer Box fills the screen so the tinted backdrop covers everything beneath it;
    // copy(0.5f) sets the colour's alpha to half.
    Box(Modifier
        .fillMaxSize()
        .background(theme.tertiaryContainer.copy(0.5f)),
        contentAlignment = Alignment.TopStart
    ) {
        // align(Alignment.Center) centres the column inside the Box, overriding the Box's TopStart
        // default for this child.
        Column(
            Modifier
                .fillMaxWidth()
                .align(Alignment.Center),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ){
            Text(title,
                    color = theme.onPrimary,
                    fontSize = 40.sp,
                )
            Spacer(Modifier.height(20.dp))
            // heightIn caps the panel's height, so taller content is constrained rather than
            // growing the panel, and animateContentSize animates size changes as the content
            // changes.
            Box(
                Modifier
                    .heightIn(0.dp,  sDp(600, settings))
                    .animateContentSize()
                    .fillMaxWidth(.85f)
                    .background(
                        theme.error,
                        RoundedCornerShape(
                            sDp(
                                40,
                                settings
                            )
                        )
                    )
                    .padding(30.dp),
                contentAlignment = Alignment.TopStart
            ){
                content()
            }
        }
    }
}
