/*
 * Wraps content in a Material 3 theme, picking the custom light or dark color scheme from the
 * system dark-mode setting.
 */
package com.zensanex.dailyprogress.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The light palette overrides the primary, secondary, tertiary and surface roles; roles not listed
 * keep the Material 3 baseline values.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF23586F),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD3E9F1),
    onPrimaryContainer = Color(0xFF0B3445),

    secondary = Color(0xFFC66A2B),
    secondaryContainer = Color(0xFFFFE0CC),

    tertiary = Color(0xFF39735D),
    tertiaryContainer = Color(0xFFD7F2E5),

    background = Color(0xFFF7F9FA),
    surface = Color(0xFFF7F9FA),
    onSurface = Color(0xFF1C2830),

    onSurfaceVariant = Color(0xFF50626F),
    surfaceContainer = Color.White
)

/**
 * Only the three accent colors are overridden here, so dark backgrounds and surfaces come from the
 * library defaults.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF9CCCE0),
    secondary = Color(0xFFFFB687),
    tertiary = Color(0xFF9FD6BE)
)

@Composable
fun DailyProgressTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) DarkColors else LightColors,
        content = content
    )
}
