/*
 * Builds the app's root screen frame: fixed lists of bottom tabs and grouped drawer items, and the
 * AppScaffold composable that lays a modal drawer, a top bar and a bottom bar over full-screen
 * content. AppScaffold reads the current back-stack destination once. It turns that into a
 * selected route, which drives the top bar's title and actions and the bottom bar's highlight, and
 * passes the raw destination to the drawer. One drawer state and one coroutine scope are shared by
 * the drawer content and the top bar's navigation icon. Content padding comes from the status bar,
 * navigation bar and keyboard insets, and the content must apply it itself.
 */
package org.bravorix.android.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Article
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.FitnessCenter
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SportsScore
import androidx.compose.material.icons.filled.SupervisedUserCircle
import androidx.compose.material.icons.filled.TrackChanges
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.currentBackStackEntryAsState
import org.bravorix.android.features.auth.data.User
import org.bravorix.android.ui.glass.GlassBottomNavBar
import org.bravorix.android.ui.glass.GlassNavTab
import org.bravorix.android.ui.glass.GlassTopAppBar
import org.bravorix.android.ui.glass.glassColors

// ─── Bottom tab config ──────────────────────────────────────────────────────────

val bottomTabs = listOf(
    BottomTab("today",      "Today",    Icons.Default.Home),
    BottomTab("calendar",   "Calendar", Icons.Default.GridView),
    BottomTab("ai_coach",   "AI Coach", Icons.Default.Psychology),
    BottomTab("group_ride", "Rides",   Icons.Default.SportsScore),
    BottomTab("feed",       "Feed",     Icons.Default.SupervisedUserCircle),
)

// ─── Drawer sections config ─────────────────────────────────────────────────────

val drawerSections = listOf(
    DrawerSection(
        header = null,
        items = listOf(
            DrawerItem("messenger", "Messages",        Icons.AutoMirrored.Filled.Chat),
            DrawerItem("activities", "Activities",      Icons.Default.FitnessCenter),
            DrawerItem("analytics",  "Riding Analytics", Icons.Default.BarChart),
            DrawerItem("clubs",      "My Clubs",         Icons.Default.Groups),
            DrawerItem("blog",       "Blog",             Icons.AutoMirrored.Filled.MenuBook),
        ),
    ),
    DrawerSection(
        header = "PROFILE",
        items = listOf(
            DrawerItem("profile",         "Profile",         Icons.Default.AccountCircle, isSecondary = true),
            DrawerItem("edit_profile",    "Edit Profile",    Icons.Default.Badge,     isSecondary = true),
            DrawerItem("athlete_profile", "Athlete Profile",  Icons.Default.Person,    isSecondary = true),
            DrawerItem("training_goals",  "Training Goals",   Icons.Default.TrackChanges, isSecondary = true),
            DrawerItem("connected_apps",  "Connected Apps",   Icons.Default.Link,      isSecondary = true),
        ),
    ),
    DrawerSection(
        header = "SETTINGS",
        items = listOf(
            DrawerItem("ai_settings", "AI Coach Settings", Icons.Default.Psychology, isSecondary = true),
            DrawerItem("settings",    "App Settings",      Icons.Default.Settings,  isSecondary = true),
        ),
    ),
    DrawerSection(
        header = "INFO",
        items = listOf(
            DrawerItem("about",   "About",              Icons.Default.Info,             isSecondary = true),
            DrawerItem("help",    "Help & Support",      Icons.AutoMirrored.Filled.HelpOutline, isSecondary = true),
            DrawerItem("privacy", "Privacy Policy",      Icons.Default.Description,      isSecondary = true),
            DrawerItem("terms",   "Terms of Service",    Icons.Default.Article,          isSecondary = true),
        ),
    ),
)

// ─── AppScaffold ────────────────────────────────────────────────────────────────

/**
 * Root scaffold with a navigation drawer, a top app bar and a bottom navigation bar.
 *
 * Layout:
 * ```
 * ┌───────────────────────────┐
 * │  GlassTopAppBar  (⚓ Title)│   ← overlays content
 * ├───────────────────────────┤
 * │     NavHost content       │
 * ├───────────────────────────┤
 * │  GlassBottomNavBar        │   ← overlays content
 * └───────────────────────────┘
 * ```
 *
 * Content is pushed down (top) and up (bottom) via [PaddingValues] passed to [content].
 *
 * @param isRecording  Whether voice recording is in progress.
 * @param recordingSeconds  Elapsed recording time in seconds.
 * @param onAiNewSession  AI Coach new-session action for the top app bar.
 * @param onAiSessionList AI Coach session-list action for the top app bar.
 * @param onAiSettings    AI Coach settings action for the top app bar.
 * @param showFeedGreenDot When true, marks the Today tab with a dot in the bottom bar.
 * @param onNavigate      Navigation action used by the drawer; defaults to NavController.navigate.
 */
@Composable
fun AppScaffold(
    navController: NavController,
    currentUser: User?,
    selectedClubName: String? = null,
    feedModeLabel: String? = null,
    onFeedModeTap: (() -> Unit)? = null,
    onLogout: () -> Unit,
    onMicTap: (() -> Unit)? = null,
    isRecording: Boolean = false,
    recordingSeconds: Int = 0,
    onAiNewSession: (() -> Unit)? = null,
    onAiSessionList: (() -> Unit)? = null,
    onAiSettings: (() -> Unit)? = null,
    badgeCounts: Map<String, Int> = emptyMap(),
    showFeedGreenDot: Boolean = false,
    isConnected: Boolean = true,
    onNavigate: (String) -> Unit = { route ->
        navController.navigate(route) {
            // A drawer navigation only avoids a duplicate copy of the top entry. Unlike a tab
            // switch, it does not pop to the start destination or save and restore state, so
            // drawer screens stack up on the back stack.
            launchSingleTop = true
        }
    },
    content: @Composable (PaddingValues) -> Unit,
) {
    // The drawer starts closed. The same remembered instance goes to the drawer content and to the
    // top bar's navigation icon, so both act on one drawer.
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    // Drawer open and close calls on DrawerState are suspend functions, so callers need a scope
    // tied to this composition. It is cancelled when AppScaffold leaves the composition.
    val scope = rememberCoroutineScope()
    // This is observed as State, so every back-stack change recomposes AppScaffold and updates the
    // selected route and highlights. It is null until the controller has an entry.
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    // This is null whenever there is no back-stack entry yet, and that case falls through to the
    // defaults below.
    val currentDestination = navBackStackEntry?.destination
    // The glass colour set is read once here and handed to the drawer sheet, drawer content,
    // title, icon and actions, so all of them share one palette.
    val gc = glassColors()

    // The drawer slides over everything in the trailing lambda, including both bars. Its
    // visibility is controlled only through drawerState.
    ModalNavigationDrawer(
        drawerContent = {
            ModalDrawerSheet(
                drawerContainerColor = gc.glassFillThick,
            ) {
                // The drawer gets the caller-replaceable onNavigate instead of the bottom bar's
                // tab navigation, together with the shared drawer state and scope, badge counts
                // and the current destination.
                AppScaffoldDrawerContent(
                    gc = gc,
                    scope = scope,
                    drawerState = drawerState,
                    onLogout = onLogout,
                    currentUser = currentUser,
                    selectedClubName = selectedClubName,
                    badgeCounts = badgeCounts,
                    currentDestination = currentDestination,
                    onNavigate = onNavigate,
                )
            }
        },
        drawerState = drawerState,
    ) {
        // This falls back to "today" when there is no destination or its route is null. Before the
        // graph has an entry, the Today tab shows as selected and the top bar is built for
        // "today". A route pattern with arguments, such as "x/{id}", would not equal any
        // bottomTabs route string.
        val selectedRoute = currentDestination?.route ?: "today"

        // The children draw in order: content first, then the top bar, then the bottom bar. Later
        // children paint over earlier ones, which is how the bars overlay the content.
        Box(modifier = Modifier.fillMaxSize()) {
            // Detect keyboard: shrink content padding
            val imeBottom = WindowInsets.ime.asPaddingValues().calculateBottomPadding()
            // The keyboard counts as visible whenever the IME inset is above zero, including while
            // it animates in or out.
            val keyboardVisible = imeBottom > 0.dp

            // This is the bottom system navigation inset (gesture bar or buttons). It is zero when
            // the system reports none.
            val navBarHeight = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

            // ── Screen content — fills entire screen, bars overlay it ────────
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.background),
            ) {
                // The status bar inset is added to the top bar's height so content starts below
                // both.
                val statusBarHeight = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()

                // Without the keyboard, 72dp reserves room for the overlaid bottom bar above the
                // navigation bar. For example, a 24dp navigation bar gives 96dp. With the keyboard
                // shown, only the IME inset is used, so a 300dp keyboard gives 300dp.
                val contentBottom = if (keyboardVisible) imeBottom else 72.dp + navBarHeight

                // PaddingValues pushes content below the TopAppBar + status bar
                val contentPadding = PaddingValues(
                    top = 64.dp + statusBarHeight,
                    bottom = contentBottom,
                )

                // The Box does not pad its child. The content lambda must apply contentPadding, or
                // it will draw under the bars. For example, a 24dp status bar gives a top padding
                // of 64 + 24 = 88dp.
                content(contentPadding)
            }

            // ── TopAppBar overlays at top (never in layout flow) ─────────
            GlassTopAppBar(
                title = { topBarTitle(selectedRoute, feedModeLabel, onFeedModeTap, gc) },
                navigationIcon = { topBarNavigationIcon(scope, drawerState, gc) },
                actions = {
                    with(TopBarActions(
                        selectedRoute = selectedRoute,
                        onAiNewSession = onAiNewSession,
                        onAiSessionList = onAiSessionList,
                        onAiSettings = onAiSettings,
                        isConnected = isConnected,
                        onMicTap = onMicTap,
                        isRecording = isRecording,
                        gc = gc,
                        recordingSeconds = recordingSeconds,
                    )) { invoke() }
                },
            )

            // ── BottomNavBar overlays at bottom ──────────────────────────────
            Box(modifier = Modifier.align(Alignment.BottomCenter)) {
                // The tab list is remapped from bottomTabs on each recomposition. Badge counts are
                // keyed by route string, and the light dot is only ever requested for "today".
                GlassBottomNavBar(
                    tabs = bottomTabs.map { GlassNavTab(it.route, it.label, it.icon) },
                    selectedRoute = selectedRoute,
                    // Tab switches pop back to the start destination, saving and restoring tab state
                    onTabSelected = remember(navController) {
                        { route: String ->
                            navController.navigate(route) {
                                // Every tab switch pops the back stack down to the graph's start
                                // destination, so Back from any tab returns to the start screen
                                // rather than walking through earlier tabs.
                                popUpTo(navController.graph.findStartDestination().id) {
                                    // The state of the popped entries is saved under their route
                                    // so it can be restored when their tab is chosen again.
                                    saveState = true
                                }
                                // Reselecting the tab already on top does not push a second copy
                                // of it.
                                launchSingleTop = true
                                // This restores any state saved for the target route by an earlier
                                // popUpTo with saveState. The lambda is remembered per
                                // navController, so it stays the same object while the controller
                                // does not change.
                                restoreState = true
                            }
                        }
                    },
                    badgeCounts = badgeCounts,
                    tabsWithLightDot = if (showFeedGreenDot) setOf("today") else emptySet(),
                )
            }
        }
    }
}
