/*
 * Composable bodies for navigation routes, each wrapping a feature screen and wiring its callbacks
 * to the shared NavHostController. Back actions pop the current entry, and forward actions push a
 * route string, so every string used here has to match a destination registered in the graph. The
 * goals route adds its own top bar through a Scaffold and passes the bar's padding down to the
 * screen. Calendar and analytics take no controller, so those two screens cannot navigate from
 * these bodies.
 */
package org.bravorix.android.ui.navigation

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import org.bravorix.android.features.analytics.ui.AnalyticsScreen
import org.bravorix.android.features.analytics.ui.TrainingGoalsScreen
import org.bravorix.android.features.auth.ui.AuthViewModel
import org.bravorix.android.features.auth.ui.ForgotPasswordScreen
import org.bravorix.android.features.auth.ui.LoginScreen
import org.bravorix.android.features.calendar.ui.CalendarScreen
import org.bravorix.android.features.profile.ui.AboutScreen
import org.bravorix.android.ui.glass.GlassTopAppBar

/** Sign-in; a successful sign-in flips isLoggedIn, and NavGraph then opens "main". */
@Composable
internal fun loginScreen(authViewModel: AuthViewModel, navController: NavHostController) {
    // Each navigate call pushes a new entry, so Back from register or forgot_password returns
    // here; an unregistered route string makes navigate throw.
    LoginScreen(
        viewModel = authViewModel,
        onNavigateToRegister = { navController.navigate("register") },
        onNavigateToForgotPassword = { navController.navigate("forgot_password") },
    )
}

@Composable
internal fun forgotPasswordScreen(authViewModel: AuthViewModel, navController: NavHostController) {
    // The view model is the one the caller passes, so any state held in it is shared with
    // whichever other screens receive the same instance.
    ForgotPasswordScreen(viewModel = authViewModel, onNavigateBack = { navController.popBackStack() })
}

@Composable
internal fun aboutScreen(navController: NavHostController) {
    // Back only pops this entry, returning to whichever screen pushed it.
    AboutScreen(onBack = { navController.popBackStack() })
}

/** The goals list has no bar of its own, so the pushed route gives it a title and a back arrow. */
@Composable
internal fun trainingGoalsScreen(navController: NavHostController) {
    // The Scaffold's content padding goes to the goals screen as a modifier, so the list starts
    // below the glass bar instead of under it.
    Scaffold(
        topBar = {
            GlassTopAppBar(
                title = { Text("Training Goals") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        // The auto-mirrored arrow flips in right-to-left layouts, and "Back" is
                        // the label screen readers announce.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) { padding -> TrainingGoalsScreen(modifier = Modifier.padding(padding)) }
}

/**
 * Expression bodies with no controller parameter, so nothing here can move the back stack.
 */
@Composable
internal fun calendarScreen() = CalendarScreen()

@Composable
internal fun analyticsScreen() = AnalyticsScreen()
