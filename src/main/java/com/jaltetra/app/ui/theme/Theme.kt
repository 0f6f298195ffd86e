/*
 * The app's colours and its Material theme: ink on paper, with mint accents and a danger red.
 */
package com.jaltetra.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * These constants are used directly by screens as well as inside the schemes below; SettingsScreen
 * uses Ink, Slate, MintDeep and Danger.
 */
val Ink = Color(0xFF12202B)
val Paper = Color(0xFFF7FAF9)
val Slate = Color(0xFF5B6B76)
val Danger = Color(0xFFD6453D)
val MintDeep = Color(0xFF1F8A70)
val MintSoft = Color(0xFFE1F3EE)

/**
 * The caller chooses dark or light; nothing here reads the system setting. The dark scheme sets
 * only five roles and leaves the rest to darkColorScheme's defaults, while the light scheme sets
 * ten roles.
 */
@Composable
fun JalteTraTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    val colors = if (darkTheme) {
        darkColorScheme(primary = MintSoft, onPrimary = Ink, background = Ink, surface = Ink, error = Danger)
    } else {
        lightColorScheme(
            primary = MintDeep,
            onPrimary = Paper,
            primaryContainer = MintSoft,
            onPrimaryContainer = Ink,
            background = Paper,
            onBackground = Ink,
            surface = Paper,
            onSurface = Ink,
            onSurfaceVariant = Slate,
            error = Danger,
        )
    }
    MaterialTheme(colorScheme = colors, content = content)
}
