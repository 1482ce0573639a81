package org.bravorix.android.ui.theme

import androidx.compose.ui.graphics.Color

// Lower-case names of the status colours in Color.kt, as the screens import them.
val accent: Color = Accent
val error: Color = Error
val success: Color = Success

/** Feed reactions: the club-up bolt and the peach. */
val clubUpColor = Color(0xFF7048E8)
val assColor = Color(0xFFE8590C)

/** Calendar day markers: a Strava activity and a nutrition plan. */
val stravaOrange = Color(0xFFFC4C02)
val nutritionGreen = Color(0xFF40C057)
