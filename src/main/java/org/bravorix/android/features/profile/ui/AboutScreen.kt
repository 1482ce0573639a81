/*
 * Shows the app name from string resources, the installed version read from the package manager,
 * and a short tagline. A back arrow in the top bar calls onBack.
 */
package org.bravorix.android.features.profile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import org.bravorix.android.R
import org.bravorix.android.ui.glass.GlassTokens
import org.bravorix.android.ui.glass.GlassTopAppBar

/** The app's name and installed version. */
@Composable
fun AboutScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // The package info is read on each composition with no flags, which is enough for versionName
    // and the version code.
    val info = context.packageManager.getPackageInfo(context.packageName, 0)
    Scaffold(
        topBar = { GlassTopAppBar(title = { Text("About") }, navigationIcon = { BackNavigationIcon(onClick = onBack) }) },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(GlassTokens.spaceLg),
            verticalArrangement = Arrangement.spacedBy(GlassTokens.spaceSm),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
            // longVersionCode combines versionCode and versionCodeMajor into one Long, giving text
            // such as "Version 2.1 (57)".
            Text("Version ${info.versionName} (${info.longVersionCode})", color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text("Club rides, training and coaching for cyclists.", style = MaterialTheme.typography.bodySmall)
        }
    }
}
