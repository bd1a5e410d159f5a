/*
 * Defines the fixed dark palette and monospaced label typography, and wraps content in a Material
 * 3 dark scheme built from them.
 */
package app.jalvenex.ui.theme

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Dark stage, chrome panels, amber and teal accents.
val colorStage = Color(0xFF0B0B0C)
val colorChrome = Color(0xFF1A1B1E)
/**
 * Border of inactive buttons and inactive slider track in the editor.
 */
val colorChromeHi = Color(0xFF2E3036)
val colorText = Color(0xFFE8E6E1)
val colorMuted = Color(0xFF8C8F96)
/**
 * The accent for active states: active button text and borders, slider thumb and filled track, and
 * the primary colour.
 */
val colorAmber = Color(0xFFFFB02E)
/**
 * Colour of slider number readouts, and the secondary colour.
 */
val colorTeal = Color(0xFF2EC4B6)

/**
 * Only two styles are set, and Material's defaults fill the rest; editor text overrides
 * `labelSmall`'s size.
 */
val jalvenexTypography = Typography(
    labelSmall = TextStyle(
        fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Medium,
        fontSize = 10.sp, letterSpacing = 1.2.sp,
    ),
    bodyMedium = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 13.sp),
)

@Composable
fun JalvenexTheme(content: @Composable () -> Unit) {
    // `onPrimary` and `onSecondary` are the near-black stage colour, so content on amber or teal
    // stays dark.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = colorAmber, onPrimary = colorStage, secondary = colorTeal, onSecondary = colorStage,
            background = colorStage, onBackground = colorText, surface = colorChrome, onSurface = colorText,
            surfaceVariant = colorChromeHi, onSurfaceVariant = colorText,
        ),
        typography = jalvenexTypography,
    ) {
        // Text takes colorText unless a button or the caller gives a colour.
        CompositionLocalProvider(LocalContentColor provides colorText, content = content)
    }
}
