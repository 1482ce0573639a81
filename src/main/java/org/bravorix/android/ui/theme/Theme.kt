/*
 * Two Material 3 colour schemes that share Accent as primary and secondary and Error as error,
 * differing only in their neutral greys. BravoRixTheme picks one, provides it through
 * MaterialTheme, and lays a full-screen Surface under the content.
 */
package org.bravorix.android.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * Roles not named here keep the defaults of lightColorScheme.
 */
private val LightColors = lightColorScheme(
    primary = Accent,
    onPrimary = Color.White,
    secondary = Accent,
    onSecondary = Color.White,
    error = Error,
    onError = Color.White,
    background = Color(0xFFF5F5F7),
    onBackground = Color(0xFF1A1A1A),
    surface = Color.White,
    onSurface = Color(0xFF1A1A1A),
    surfaceVariant = Color(0xFFE9E9EE),
    onSurfaceVariant = Color(0xFF55555C),
    outline = Color(0xFF86868E),
)

/**
 * Same roles as the light scheme, with dark greys for background and surface and light greys for
 * text on them; unnamed roles keep the darkColorScheme defaults.
 */
private val DarkColors = darkColorScheme(
    primary = Accent,
    onPrimary = Color.White,
    secondary = Accent,
    onSecondary = Color.White,
    error = Error,
    onError = Color.White,
    background = Color(0xFF121214),
    onBackground = Color(0xFFF2F2F4),
    surface = Color(0xFF1E1E22),
    onSurface = Color(0xFFF2F2F4),
    surfaceVariant = Color(0xFF2C2C31),
    onSurfaceVariant = Color(0xFFB8B8C0),
    outline = Color(0xFF8A8A93),
)

/**
 * App theme. glassColors() derives the glass palette from the scheme chosen here.
 */
@Composable
fun BravoRixTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // With the default argument, the system dark setting is read in composition, so switching it
    // recomposes with the other scheme.
    val colors = if (darkTheme) DarkColors else LightColors
    // The Surface has to sit inside MaterialTheme so that it, and everything below it, reads this
    // scheme.
    MaterialTheme(colorScheme = colors) {
        // Paints the background and gives uncoloured text and icons the scheme's onBackground.
        Surface(modifier = Modifier.fillMaxSize(), color = colors.background, contentColor = colors.onBackground, content = content)
    }
}
