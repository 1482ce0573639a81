/*
 * Wraps the auto-mirrored back arrow in an IconButton that calls onClick, so the arrow flips in
 * right-to-left layouts. The About, Edit profile and Settings top bars use it.
 */
package org.bravorix.android.features.profile.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/** The back arrow of a pushed screen's top bar. */
@Composable
fun BackNavigationIcon(onClick: () -> Unit) {
    IconButton(onClick = onClick) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }
}
