/*
 * Applies a Material 3 dark color scheme to its content, built from the neon blue accent, the dark
 * surfaces and the white and grey text colors declared below.
 */
package com.cymetia.imehubai.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val neonBlue = Color(0xFF00E5FF)
val premiumSurface = Color(0xFF1B1B2F)
val textPrimary = Color(0xFFFFFFFF)
val textSecondary = Color(0xFFB0B3C8)

@Composable
fun ImeHubAITheme(content: @Composable () -> Unit) {
    // Roles not listed here keep darkColorScheme's defaults.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = neonBlue,
            background = Color(0xFF0F0F1E),
            surface = premiumSurface,
            onBackground = textPrimary,
            onSurface = textPrimary,
            onSurfaceVariant = textSecondary
        ),
        content = content
    )
}
