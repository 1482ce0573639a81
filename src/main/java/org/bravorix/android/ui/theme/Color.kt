package org.bravorix.android.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Brand and status colours. Each is mid-toned, so text in it stays readable on both the light and
 * the dark background.
 */
val Accent = Color(0xFF1976D2)
val Error = Color(0xFFE03131)
val Success = Color(0xFF2B8A3E)
val Warning = Color(0xFFA86B00)

/** Badge colour of a group ride that is under way. */
val ActiveGreen = Color(0xFF22C55E)
