@file:JvmName("SettingsKt")

package com.cybenex.tame

import androidx.compose.ui.unit.Dp

/**
 * Converts minutes to Dp. At 1.5, 60 minutes is about 52.9dp.
 */
fun Int.sDp(settings: Settings)= Dp(this*settings.dpPerMinute/1.7f)
fun Double.sDp(settings: Settings) = Dp((this * settings.dpPerMinute/1.7f).toFloat())
@JvmName("sDpOf")
fun sDp(value: Int, settings: Settings) = value.sDp(settings)
