/*
 * Builds the app's two-level Compose navigation. An outer host switches between the sign-in
 * screens, the main shell and the full-screen detail routes, and an inner host inside the shell
 * switches between the sections. The outer function clears the back stack when the login state
 * flips, and it consumes a pending deep-link target once the user is signed in. The shell wires
 * the feed, club, AI coach, badge and version-check view models into the scaffold, and sends each
 * menu key to the outer controller, the browser or the inner controller. It also owns a voice-note
 * recorder whose state lives in remembered holders: startRecording fills them, and stopAndUpload
 * uploads or deletes the file and then resets every holder.
 */
package org.bravorix.android.ui.navigation

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.bravorix.android.DeepLinkTarget
import org.bravorix.android.core.util.BadgeViewModel
import org.bravorix.android.core.util.LocationHelper
import org.bravorix.android.core.util.VersionCheckViewModel
import org.bravorix.android.features.aicoach.ui.AiCoachViewModel
import org.bravorix.android.features.auth.ui.AuthViewModel
import org.bravorix.android.features.club.ui.ClubViewModel
import org.bravorix.android.features.feed.ui.FeedMode
import org.bravorix.android.features.feed.ui.FeedModePicker
import org.bravorix.android.features.feed.ui.FeedViewModel
import org.bravorix.android.ui.components.AppScaffold
import org.bravorix.android.ui.components.LoadingView
import org.bravorix.android.ui.glass.GlassTokens
import java.io.File

/**
 * Shared duration for every transition in both hosts, so outer and inner navigation animate at the
 * same speed.
 */
private const val MOTION = GlassTokens.TransitionDuration

/**
 * Forward enter: the pushed screen slides toward the start edge while fading in from fully
 * transparent. It pairs with slideOut so both screens move the same way.
 */
private val slideIn: AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition = {
    slideIntoContainer(
        AnimatedContentTransitionScope.SlideDirection.Start,
        animationSpec = tween(MOTION)
    ) + fadeIn(tween(MOTION), initialAlpha = 0f)
}
/**
 * Forward exit: the covered screen slides out toward the start edge and fades to transparent, in
 * step with slideIn.
 */
private val slideOut: AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition = {
    slideOutOfContainer(
        AnimatedContentTransitionScope.SlideDirection.Start,
        animationSpec = tween(MOTION)
    ) + fadeOut(tween(MOTION), targetAlpha = 0f)
}
/**
 * Back enter: the screen revealed by a pop slides in the End direction, reversing slideOut.
 */
private val slidePopIn: AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition = {
    slideIntoContainer(
        AnimatedContentTransitionScope.SlideDirection.End,
        animationSpec = tween(MOTION)
    ) + fadeIn(tween(MOTION), initialAlpha = 0f)
}
/**
 * Back exit: the popped screen slides out toward the end edge, reversing slideIn.
 */
private val slidePopOut: AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition = {
    slideOutOfContainer(
        AnimatedContentTransitionScope.SlideDirection.End,
        animationSpec = tween(MOTION)
    ) + fadeOut(tween(MOTION), targetAlpha = 0f)
}

/**
 * Outer navigation root. While isLoading is true it shows only a spinner. Otherwise
 * startDestination picks login or main. pendingDeepLink is read and cleared here, so callers only
 * set it and leave the navigation to this composable.
 */
@Composable
fun NavGraph(
    isLoggedIn: Boolean,
    isLoading: Boolean,
    authViewModel: AuthViewModel,
    isConnected: Boolean = true,
    pendingDeepLink: androidx.compose.runtime.MutableState<DeepLinkTarget?> = mutableStateOf(null)
) {
    // Remembered above the loading return, so its slot sits at the same position whether or not
    // the loading branch runs.
    val navController = rememberNavController()

    // Nothing below runs while loading: no host and no effects. Deep links and login transitions
    // therefore wait until loading ends.
    if (isLoading) {
        LoadingView("Loading...")
        return
    }

    // Chooses the route shown when NavHost is first composed. Later login changes are carried out
    // by the effect below through navigate calls.
    val startDestination = if (isLoggedIn) "main" else "login"

    // React to login/logout state changes only when the value actually changes,
    // not on every unrelated recomposition (navController is stable via remember
    // so it is not in the LaunchedEffect key set).
    var previousIsLoggedIn by remember { mutableStateOf<Boolean?>(null) }
    // Trace: booting with isLoggedIn=true moves prev from null to true and returns. A later logout
    // restarts the effect with false; prev=true differs from false, so it navigates to login.
    LaunchedEffect(isLoggedIn) {
        val prev = previousIsLoggedIn
        previousIsLoggedIn = isLoggedIn

        // Skip the very first composition (prev == null means we just booted)
        if (prev == null) return@LaunchedEffect

        // Only navigate when the value actually changed
        if (prev != isLoggedIn) {
            if (isLoggedIn) {
                navController.navigate("main") {
                    // popUpTo(0) with inclusive clears the whole back stack, so Back from main
                    // cannot return to the auth screens.
                    popUpTo(0) { inclusive = true }
                }
            } else {
                navController.navigate("login") {
                    // The same full clear on logout, so Back cannot lead into the signed-in
                    // screens.
                    popUpTo(0) { inclusive = true }
                }
            }
        }
    }

    // Handle pending deep links
    LaunchedEffect(pendingDeepLink.value, isLoggedIn) {
        // Null means nothing is pending. The keys restart this effect when the target or the login
        // state changes, so a link that arrived while signed out is handled right after login.
        val target = pendingDeepLink.value ?: return@LaunchedEffect
        if (!isLoggedIn) return@LaunchedEffect
        // Wait briefly before navigating to the deep link target
        delay(500)
        // The routes built here must match the patterns declared below. Each id fills an IntType
        // argument.
        when (target) {
            is DeepLinkTarget.Messenger ->
                navController.navigate("messenger_chat/${target.conversationId}")
            is DeepLinkTarget.Activity ->
                navController.navigate("activity_detail/${target.activityId}")
            is DeepLinkTarget.GroupRide ->
                navController.navigate("group_ride_detail/${target.rideId}")
        }
        // Cleared only after navigating, so a run cancelled during the delay leaves the target for
        // the restarted run. Clearing it restarts the effect once more, and that run stops at the
        // null check.
        pendingDeepLink.value = null
    }

    // The host-wide default is a plain fade. Pushed routes override it with the slide set, while
    // login and main keep the fade.
    NavHost(
        navController = navController,
        startDestination = startDestination,
        enterTransition = { fadeIn(tween(MOTION), initialAlpha = 0f) },
        exitTransition = { fadeOut(tween(MOTION), targetAlpha = 0f) }
    ) {
        // Auth screens
        composable("login") { loginScreen(authViewModel, navController) }
        // The factory's result is invoked with the composable scope and the back-stack entry
        // (this, it). Most routes below use the same call shape.
        composable("register", enterTransition = slideIn, exitTransition = slideOut, popEnterTransition = slidePopIn, popExitTransition = slidePopOut) { RegisterComposable(authViewModel, navController)(this, it) }
        composable("forgot_password", enterTransition = slideIn, exitTransition = slideOut, popEnterTransition = slidePopIn, popExitTransition = slidePopOut) { forgotPasswordScreen(authViewModel, navController) }

        // Main app shell
        composable("main") { MainShellEntry(authViewModel, navController, isConnected)(this, it) }

        // Activity detail
        composable(
            "activity_detail/{activityId}",
            arguments = listOf(navArgument("activityId") { type = NavType.IntType }),
            enterTransition = slideIn, exitTransition = slideOut, popEnterTransition = slidePopIn, popExitTransition = slidePopOut
        ) { ActivityDetailEntry(navController)(this, it) }

        // This route declares no argument, so nothing about which post to show travels in the
        // route.
        composable("feed_post_detail", enterTransition = slideIn, exitTransition = slideOut, popEnterTransition = slidePopIn, popExitTransition = slidePopOut) { FeedPostDetailEntry(navController)(this, it) }
        // slug is a required string path segment; no default is declared.
        composable("article_detail/{slug}", arguments = listOf(navArgument("slug") { type = NavType.StringType }), enterTransition = slideIn, exitTransition = slideOut, popEnterTransition = slidePopIn, popExitTransition = slidePopOut) { ArticleDetailEntry(navController)(this, it) }
        // The Messenger deep link lands here. conversationId must parse as an Int.
        composable("messenger_chat/{conversationId}", arguments = listOf(navArgument("conversationId") { type = NavType.IntType }), enterTransition = slideIn, exitTransition = slideOut, popEnterTransition = slidePopIn, popExitTransition = slidePopOut) { ChatEntry(navController, isConnected = isConnected)(this, it) }
        composable("member_picker", enterTransition = slideIn, exitTransition = slideOut, popEnterTransition = slidePopIn, popExitTransition = slidePopOut) { MemberPickerEntry(navController)(this, it) }
        composable("session_list", enterTransition = slideIn, exitTransition = slideOut, popEnterTransition = slidePopIn, popExitTransition = slidePopOut) { SessionListComposable(navController)(this, it) }
        composable("memory_list", enterTransition = slideIn, exitTransition = slideOut, popEnterTransition = slidePopIn, popExitTransition = slidePopOut) { MemoryListComposable(navController)(this, it) }
        composable("ai_settings", enterTransition = slideIn, exitTransition = slideOut, popEnterTransition = slidePopIn, popExitTransition = slidePopOut) { ChatSettingsComposable(navController)(this, it) }
        composable("edit_profile", enterTransition = slideIn, exitTransition = slideOut, popEnterTransition = slidePopIn, popExitTransition = slidePopOut) { EditProfileComposable(navController)(this, it) }
        composable("connected_apps_screen", enterTransition = slideIn, exitTransition = slideOut, popEnterTransition = slidePopIn, popExitTransition = slidePopOut) { ConnectedAppsComposable(navController, authViewModel)(this, it) }
        composable("athlete_profile", enterTransition = slideIn, exitTransition = slideOut, popEnterTransition = slidePopIn, popExitTransition = slidePopOut) { AthleteProfileComposable(navController)(this, it) }
        // Callers must match this path exactly, including its capitalisation.
        composable(
            "memberProfile/{userId}",
            arguments = listOf(navArgument("userId") { type = NavType.IntType }),
            enterTransition = slideIn, exitTransition = slideOut, popEnterTransition = slidePopIn, popExitTransition = slidePopOut
        ) { MemberProfileComposable(navController)(this, it) }
        // The GroupRide deep link lands here; the connectivity flag is passed through to the
        // screen.
        composable(
            "group_ride_detail/{rideId}",
            arguments = listOf(navArgument("rideId") { type = NavType.IntType }),
            enterTransition = slideIn, exitTransition = slideOut, popEnterTransition = slidePopIn, popExitTransition = slidePopOut
        ) { GroupRideDetailEntry(navController, isConnected = isConnected)(this, it) }
        // Shares the argument name rideId with group_ride_detail but is a separate route with its
        // own screen.
        composable(
            "ride_story/{rideId}",
            arguments = listOf(navArgument("rideId") { type = NavType.IntType }),
            enterTransition = slideIn, exitTransition = slideOut, popEnterTransition = slidePopIn, popExitTransition = slidePopOut
        ) { RideStoryEntry(navController)(this, it) }
        composable("create_group_ride", enterTransition = slideIn, exitTransition = slideOut, popEnterTransition = slidePopIn, popExitTransition = slidePopOut) { CreateGroupRideEntry(navController)(this, it) }
        composable("settings_screen", enterTransition = slideIn, exitTransition = slideOut, popEnterTransition = slidePopIn, popExitTransition = slidePopOut) { SettingsEntry(navController)(this, it) }
        // aboutScreen and trainingGoalsScreen are called directly, without the (this, it) call
        // shape.
        composable("about_screen", enterTransition = slideIn, exitTransition = slideOut, popEnterTransition = slidePopIn, popExitTransition = slidePopOut) { aboutScreen(navController) }
        composable("training_goals_screen", enterTransition = slideIn, exitTransition = slideOut, popEnterTransition = slidePopIn, popExitTransition = slidePopOut) { trainingGoalsScreen(navController) }
    }
}

/**
 * Second-level shell. It owns its own controller for the sections, while detail routes and logout
 * go through parentNavController so they cover the whole shell.
 */
@Composable
fun MainShell(authViewModel: AuthViewModel, parentNavController: NavHostController, isConnected: Boolean = true) {
    val currentUser by authViewModel.currentUser.collectAsState()
    // The back stack of this controller is separate from the outer one. Back inside the shell pops
    // sections first.
    val shellNavController = rememberNavController()

    // Feed mode picker state
    var showFeedModePicker by remember { mutableStateOf(false) }
    // One instance serves the feed section, the mode label and voice-note uploads.
    val feedViewModel = hiltViewModel<FeedViewModel>()
    val feedMode by feedViewModel.feedMode.collectAsState()
    val showFeedGreenDot by feedViewModel.showFeedGreenDot.collectAsState()
    // Scaffold label for the feed: the ride title or the club name when a mode is set, otherwise
    // the fixed text "Feed".
    val feedModeLabel = when (val mode = feedMode) {
        is FeedMode.Ride -> mode.rideTitle
        is FeedMode.Club -> mode.clubName
        is FeedMode.None -> "Feed"
    }

    // Get selected club for nav bar short name
    val clubViewModel = hiltViewModel<ClubViewModel>()
    // Only shortName is read for the nav bar. It is null when no club is selected.
    val selectedClub by clubViewModel.selectedClub.collectAsState()

    // AI Coach ViewModel for the new-chat action and the AI coach screen
    val aiCoachViewModel = hiltViewModel<AiCoachViewModel>()

    // Voice note recording state
    val context = LocalContext.current
    // Tied to this composable, so the location lookup that startRecording launches is cancelled if
    // the shell leaves composition.
    val scope = rememberCoroutineScope()
    // These holders are the recorder's shared state. Both helpers read and write them, and the
    // timer effect and the scaffold observe isRecording and recordingDurationSec.
    val isRecording = remember { mutableStateOf(false) }
    val mediaRecorder = remember { mutableStateOf<MediaRecorder?>(null) }
    val recordingFile = remember { mutableStateOf<File?>(null) }
    val recordingDurationSec = remember { mutableIntStateOf(0) }

    // Voice note location capture (fetched at recording start)
    val vnCapturedLat = remember { mutableStateOf<Double?>(null) }
    // Stays null until a location fix arrives for the current recording. stopAndUpload resets it.
    val vnCapturedLng = remember { mutableStateOf<Double?>(null) }
    val vnCapturedName = remember { mutableStateOf<String?>(null) }

    // Track a pending recording start that should begin once permission is granted
    val pendingStartAfterPermission = remember { mutableStateOf(false) }

    // Voice note permission state
    val hasAudioPermission = remember {
        // Seeded from the current grant on first composition and updated afterwards by the
        // launcher callback.
        mutableStateOf(
            context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        )
    }
    // The callback only stores the result. The effect keyed on this flag and on
    // pendingStartAfterPermission reacts to it.
    val micPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        hasAudioPermission.value = granted
        // A pending tap is picked up by the LaunchedEffect below once permission is granted
    }

    // Release the recorder when leaving composition
    DisposableEffect(Unit) {
        // Keyed on Unit, so it is set up once and disposed only when MainShell leaves composition.
        // The holder is passed rather than its value, so the current recorder can be read at that
        // time.
        RecorderDisposable(mediaRecorder)
    }

    // Voice notes are tagged with a club only in club mode. Ride mode and None send an empty list.
    val voiceNoteClubIds = when (val m = feedMode) {
        is FeedMode.Club -> listOf(m.clubId)
        else -> emptyList()
    }

    // Recording timer — auto-stop at MAX_SECONDS
    LaunchedEffect(isRecording.value) {
        // Keyed on isRecording: a start runs this loop from zero, and a stop cancels the coroutine
        // at its current delay.
        if (isRecording.value) {
            recordingDurationSec.intValue = 0
            // Counts whole seconds. With MAX_SECONDS at 15, the loop exits after the fifteenth
            // tick.
            while (isRecording.value && recordingDurationSec.intValue < MAX_SECONDS) {
                delay(1000)
                recordingDurationSec.intValue += 1
            }
            // Still recording here means the limit was reached, so it stops and uploads with a
            // duration of 15. A manual stop instead flips isRecording, and the effect is cancelled
            // before reaching this line.
            if (isRecording.value) {
                stopAndUpload(mediaRecorder, isRecording, recordingDurationSec, recordingFile, feedViewModel, voiceNoteClubIds, vnCapturedLat, vnCapturedLng, vnCapturedName)
            }
        }
    }

    // Start recording as soon as permission is granted (if user had tapped mic before granting)
    LaunchedEffect(hasAudioPermission.value, pendingStartAfterPermission.value) {
        // Both conditions must hold: a grant without an earlier tap does nothing, and a tap
        // without a grant waits.
        if (hasAudioPermission.value && pendingStartAfterPermission.value) {
            pendingStartAfterPermission.value = false
            // Short delay before starting the recorder
            delay(300)
            startRecording(context, scope, mediaRecorder, recordingFile, recordingDurationSec, isRecording, vnCapturedLat, vnCapturedLng, vnCapturedName)
        }
    }

    // Badge counts
    val badgeViewModel = hiltViewModel<BadgeViewModel>()
    // Collected here once and handed to the scaffold for the nav badges.
    val badgeCounts by badgeViewModel.badgeCounts.collectAsState()

    // New-version check, re-run on every RESUME
    val versionCheckViewModel = hiltViewModel<VersionCheckViewModel>()
    val newVersion by versionCheckViewModel.newVersion.collectAsState()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so the observer is registered for the current owner and
    // removed on dispose. Adding an observer to an already resumed lifecycle delivers ON_RESUME,
    // so a check also runs on entry.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                versionCheckViewModel.check()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // Tapping "Update" opens the app's download page in the browser.
    newVersion?.let { release ->
        AlertDialog(
            onDismissRequest = { versionCheckViewModel.dismiss() },
            confirmButton = {
                TextButton(onClick = {
                    versionCheckViewModel.dismiss()
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://ridehub.example/mobile"))
                    context.startActivity(intent)
                }) { Text("Update") }
            },
            dismissButton = {
                TextButton(onClick = { versionCheckViewModel.dismiss() }) {
                    // Both Later and a tap outside the dialog only call dismiss; neither opens the
                    // browser.
                    Text("Later")
                }
            },
            title = { Text("Update Required") },
            text = { Text("A new version (${release.versionName}) is available. Please update to get the latest features and fixes.") }
        )
    }

    // Mic tap handler
    val onMicTap: () -> Unit = {
        if (isRecording.value) {
            // The duration is whatever the timer has reached. A tap before the first tick has 0
            // seconds, so the file is deleted instead of uploaded.
            stopAndUpload(mediaRecorder, isRecording, recordingDurationSec, recordingFile, feedViewModel, voiceNoteClubIds, vnCapturedLat, vnCapturedLng, vnCapturedName)
        } else if (hasAudioPermission.value) {
            startRecording(context, scope, mediaRecorder, recordingFile, recordingDurationSec, isRecording, vnCapturedLat, vnCapturedLng, vnCapturedName)
        } else {
            // Request permission first — recording auto-starts once granted via the LaunchedEffect above
            pendingStartAfterPermission.value = true
            // The flag is set before the request, so the permission effect sees it when the grant
            // arrives.
            micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    // The scaffold's hooks split between controllers: details, AI screens and logout go to
    // parentNavController, and section switches go to shellNavController.
    AppScaffold(
        navController = shellNavController,
        currentUser = currentUser,
        selectedClubName = selectedClub?.shortName,
        feedModeLabel = feedModeLabel,
        onFeedModeTap = { showFeedModePicker = true },
        onLogout = {
            authViewModel.logout()
            parentNavController.navigate("login") {
                // Logout clears the back stack fully, in the same way as the login-state effect,
                // leaving only the login screen.
                popUpTo(0) { inclusive = true }
            }
        },
        onMicTap = onMicTap,
        isRecording = isRecording.value,
        recordingSeconds = recordingDurationSec.intValue,
        onAiNewSession = { aiCoachViewModel.createNewSession() },
        onAiSessionList = { parentNavController.navigate("session_list") },
        onAiSettings = { parentNavController.navigate("ai_settings") },
        badgeCounts = badgeCounts,
        showFeedGreenDot = showFeedGreenDot,
        isConnected = isConnected,
        onNavigate = { route ->
            when (route) {
                // Routes that go to the parent nav controller
                "training_goals", "athlete_profile", "connected_apps",
                "ai_settings", "edit_profile", "settings", "about" -> {
                    // Maps menu keys to outer route names. For example, "settings" becomes
                    // "settings_screen" and "about" becomes "about_screen".
                    val path = when (route) {
                        "edit_profile" -> "edit_profile"
                        "settings" -> "settings_screen"
                        "connected_apps" -> "connected_apps_screen"
                        "ai_settings" -> "ai_settings"
                        "training_goals" -> "training_goals_screen"
                        "athlete_profile" -> "athlete_profile"
                        "about" -> "about_screen"
                        else -> route
                    }
                    parentNavController.navigate(path)
                }
                // External URLs open in browser
                "privacy" -> {
                    // External pages open through ACTION_VIEW, so the system picks the app that
                    // handles the link.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.ridehub.example/privacy-policy"))
                    context.startActivity(intent)
                }
                "help", "terms" -> {
                    // "help" and "terms" open the same page.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.ridehub.example/support"))
                    context.startActivity(intent)
                }
                // Member picker lives on parent nav controller
                "member_picker" -> {
                    // Pushed on the outer controller, so the picker covers the whole shell.
                    parentNavController.navigate("member_picker")
                }
                else -> {
                    // Section switching: pop back to the shell's start route while saving the
                    // popped sections' state, avoid a duplicate on top, and restore saved state on
                    // return. For example, going today → feed → clubs leaves the stack as today,
                    // clubs, with the feed's state saved.
                    shellNavController.navigate(route) {
                        popUpTo(shellNavController.graph.findStartDestination().id) {
                            saveState = true
                        }
                        launchSingleTop = true
                        restoreState = true
                    }
                }
            }
        }
    ) { padding ->
    // Main content area with sub-navigation
        NavHost(
            navController = shellNavController,
            startDestination = "today",
            modifier = Modifier.padding(padding),
            enterTransition = { fadeIn(tween(MOTION), initialAlpha = 0f) },
            exitTransition = { fadeOut(tween(MOTION), targetAlpha = 0f) }
        ) {
            // Sections get the outer controller to open details over the shell. today and clubs
            // also get the inner controller so they can switch sections.
            composable("today") { TodayRouteContent(parentNavController, shellNavController)(this, it) }
            // The current user is collected inside this destination, so that collection runs only
            // while the feed section is composed.
            composable("feed") { FeedRouteContent(feedViewModel, parentNavController, authViewModel.currentUser.collectAsState())(this, it) }
            composable("calendar") { calendarScreen() }
            composable("ai_coach") { AiCoachRouteContent(aiCoachViewModel, parentNavController, isConnected = isConnected)(this, it) }
            // Each destination object is built with its controllers, and its Content is called in
            // a with-scope with the back-stack entry.
            composable("group_ride") { with(GroupRideDestination(parentNavController)) { Content(it) } }
            composable("profile") { with(ProfileDestination(parentNavController, isConnected = isConnected)) { Content(it) } }
            composable("athlete") { with(AthleteDestination(parentNavController)) { Content(it) } }
            composable("clubs") {
                with(ClubDestination(clubViewModel, shellNavController, parentNavController)) { Content(it) }
            }
            composable("messenger") { with(MessengerDestination(parentNavController, isConnected = isConnected)) { Content(it) } }
            composable("blog") { with(BlogDestination(parentNavController)) { Content(it) } }
            composable("activities") { ActivitiesRouteContent(parentNavController)(this, it) }
            composable("analytics") { analyticsScreen() }
        }
    }


    // Feed mode picker dialog
    if (showFeedModePicker) {
        // Collected only while the picker is showing.
        val clubs by feedViewModel.clubs.collectAsState()
        val activeRides by feedViewModel.activeRides.collectAsState()
        FeedModePicker(
            clubs = clubs,
            activeRides = activeRides,
            currentMode = feedMode,
            onSelect = { mode ->
                feedViewModel.setModeManual(mode)
            },
            onDismiss = { showFeedModePicker = false }
        )
    }

}


// --- Voice note recording helpers ---

private const val MAX_SECONDS = 15

/**
 * On success it sets the recorder, file, duration and isRecording holders, and setting isRecording
 * starts the timer effect. If configuration, prepare or start throws, the recorder is released and
 * the holders are left untouched, so isRecording stays false. The file name carries a millisecond
 * timestamp, so successive recordings get distinct paths.
 */
private fun startRecording(
    context: android.content.Context,
    scope: kotlinx.coroutines.CoroutineScope,
    mediaRecorder: androidx.compose.runtime.MutableState<MediaRecorder?>,
    recordingFile: androidx.compose.runtime.MutableState<File?>,
    recordingDurationSec: androidx.compose.runtime.MutableIntState,
    isRecording: androidx.compose.runtime.MutableState<Boolean>,
    vnCapturedLat: androidx.compose.runtime.MutableState<Double?>,
    vnCapturedLng: androidx.compose.runtime.MutableState<Double?>,
    vnCapturedName: androidx.compose.runtime.MutableState<String?>
) {
    val file = File(context.cacheDir, "voice_note_${System.currentTimeMillis()}.m4a")
    // API 31 (S) added the Context constructor. Older versions use the deprecated no-argument one.
    val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        MediaRecorder(context)
    } else {
        @Suppress("DEPRECATION")
        MediaRecorder()
    }
    try {
        // MediaRecorder needs this order: source, then format, then encoder settings and output
        // path, then prepare and start. A call out of order throws, which lands in the catch
        // below.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        // Mono AAC at 44.1 kHz and 128 kbps in an MPEG-4 container, matching the .m4a name.
        recorder.setAudioChannels(1)
        recorder.setAudioSamplingRate(44100)
        recorder.setAudioEncodingBitRate(128000)
        recorder.setOutputFile(file.absolutePath)
        recorder.prepare()
        recorder.start()
        // The holders are set only after start succeeds, so a failed start leaves nothing for
        // stopAndUpload to stop.
        mediaRecorder.value = recorder
        recordingFile.value = file
        recordingDurationSec.intValue = 0
        isRecording.value = true

        // Fetch current location in the background without blocking recording start
        scope.launch {
            // With no location the lookup ends, and the note keeps null coordinates and a null
            // name.
            val loc = LocationHelper.getCurrentLocation(context) ?: return@launch
            // A fix that comes after this recording has stopped belongs to no note.
            if (recordingFile.value != file) return@launch
            // The identity check against this call's file keeps a fix from one recording out of a
            // later one.
            vnCapturedLat.value = loc.latitude
            vnCapturedLng.value = loc.longitude
            // Reverse geocode on IO thread
            val name = withContext(kotlinx.coroutines.Dispatchers.IO) {
                // Geocoding runs on the IO dispatcher. The recording may stop during it, so the
                // result is checked against the file again.
                LocationHelper.reverseGeocode(context, loc.latitude, loc.longitude)
            }
            if (recordingFile.value == file) vnCapturedName.value = name
        }
    } catch (_: Exception) {
        // Only the recorder is released; the exception is not passed to the caller.
        recorder.release()
    }
}

/**
 * Stops and releases the recorder, clears the recording flag, then either hands the file to
 * FeedViewModel or deletes it. Finally it resets the file and location holders so the next
 * recording starts clean. Each step accepts a null recorder.
 */
private fun stopAndUpload(
    mediaRecorder: androidx.compose.runtime.MutableState<MediaRecorder?>,
    isRecording: androidx.compose.runtime.MutableState<Boolean>,
    recordingDurationSec: androidx.compose.runtime.MutableIntState,
    recordingFile: androidx.compose.runtime.MutableState<File?>,
    feedViewModel: FeedViewModel,
    clubIds: List<Int>,
    vnCapturedLat: androidx.compose.runtime.MutableState<Double?>,
    vnCapturedLng: androidx.compose.runtime.MutableState<Double?>,
    vnCapturedName: androidx.compose.runtime.MutableState<String?>
) {
    try {
        // stop can throw, for example when it is called right after start. The exception is
        // swallowed so that release still runs.
        mediaRecorder.value?.stop()
    } catch (_: Exception) { }
    try {
        mediaRecorder.value?.release()
    } catch (_: Exception) { }
    // Cleared even when stop or release threw.
    mediaRecorder.value = null
    // Setting this to false cancels the timer effect, so the duration read next no longer changes.
    isRecording.value = false

    val duration = recordingDurationSec.intValue
    // An auto-stop gives 15 and uploads. A tap before the first tick gives 0, and that file is
    // deleted.
    if (duration > 0) {
        recordingFile.value?.let { file ->
            feedViewModel.uploadVoiceNote(
                file = file,
                durationSeconds = duration,
                latitude = vnCapturedLat.value,
                longitude = vnCapturedLng.value,
                locationName = vnCapturedName.value,
                clubIds = clubIds
            )
        }
    } else {
        recordingFile.value?.delete()
    }
    // Resetting the file makes the location coroutine's identity check fail, so a late fix is
    // dropped.
    recordingFile.value = null
    vnCapturedLat.value = null
    vnCapturedLng.value = null
    vnCapturedName.value = null
}
