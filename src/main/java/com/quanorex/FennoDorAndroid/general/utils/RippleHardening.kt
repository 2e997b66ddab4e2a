/*
 * Renders the given content with Material 3's ripple configuration provided as null, disabling
 * ripples inside it.
 */
package com.quanorex.FennoDorAndroid.general.utils

import androidx.compose.material3.LocalRippleConfiguration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider

@Composable
fun NoRipple(content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalRippleConfiguration provides null, content = content)
}
