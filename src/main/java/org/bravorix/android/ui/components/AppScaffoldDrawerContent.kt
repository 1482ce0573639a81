/*
 * Builds the contents of a navigation drawer as a Compose column, from top to bottom: a fixed
 * header with a logo, a title and a close button, then a block describing the signed-in user, then
 * a scrollable list of entries read from drawerSections, and finally a fixed logout entry and
 * footer text. The caller supplies all state. The drawer only reads currentUser, selectedClubName,
 * badgeCounts and currentDestination to decide what to show, and reports taps back through
 * onNavigate and onLogout. Every tap that leaves the drawer launches drawerState.close() on the
 * supplied scope before calling its callback.
 */
package org.bravorix.android.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Badge
import androidx.compose.material3.DrawerState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavDestination
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.bravorix.android.R
import org.bravorix.android.features.auth.data.User
import org.bravorix.android.ui.glass.GlassColorScheme
import org.bravorix.android.ui.glass.GlassTokens

/**
 * Menu icon drawn at 20 dp inside the header's close button, tinted with the scheme's onGlass
 * colour.
 */
@Composable
private fun MenuIconContent(gc: GlassColorScheme) {
    Icon(
        imageVector = Icons.Default.Menu,
        contentDescription = "Menu",
        modifier = Modifier.size(20.dp),
        tint = gc.onGlass
    )
}

/**
 * Label for one navigation entry. The item text takes all spare width through weight(1f), which
 * pushes any badge to the trailing edge.
 */
@Composable
private fun DrawerItemLabel(
    item: DrawerItem,
    badgeCount: Int,
    gc: GlassColorScheme,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = item.label,
            color = gc.onGlass,
            modifier = Modifier.weight(1f),
        )
        // Zero or negative counts show no badge. Counts above 99 are capped in the text, so 150
        // renders as "99+" while 7 renders as "7".
        if (badgeCount > 0) {
            Badge {
                Text(if (badgeCount > 99) "99+" else badgeCount.toString())
            }
        }
    }
}

/**
 * Puts the item's icon in a fixed 20 dp box so every entry's icon fills the same slot. The item
 * label doubles as the content description.
 */
@Composable
private fun DrawerItemIcon(item: DrawerItem) {
    Box(modifier = Modifier.size(20.dp)) {
        Icon(
            imageVector = item.icon,
            contentDescription = item.label,
        )
    }
}

/**
 * Logout icon with a fixed red tint. contentDescription is null because the "Log Out" text beside
 * it already names the action.
 */
@Composable
private fun LogoutIcon(gc: GlassColorScheme) {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ExitToApp,
        contentDescription = null,
        tint = Color(0xFFEF4444),
    )
}

/**
 * Red text for the logout entry, matching the tint used by LogoutIcon.
 */
@Composable
private fun LogoutLabel(gc: GlassColorScheme) {
    Text("Log Out", color = Color(0xFFEF4444))
}

/**
 * Drawer content: header with app name, user info, then items from [drawerSections] by section.
 * Messenger shows unread count from [badgeCounts] ("messenger" -> count).
 */
@Composable
internal fun ColumnScope.AppScaffoldDrawerContent(
    gc: GlassColorScheme,
    scope: CoroutineScope,
    drawerState: DrawerState,
    onLogout: () -> Unit,
    currentUser: User?,
    selectedClubName: String?,
    badgeCounts: Map<String, Int>,
    currentDestination: NavDestination?,
    onNavigate: (String) -> Unit,
) {
    // fillMaxHeight lets the list column below use weight(1f). The header, user block, logout
    // entry and footer keep their natural height, and the list takes whatever height remains.
    Column(modifier = Modifier.fillMaxHeight()) {
        // Header row on the glassFill background. The middle column is weighted, so the close
        // button stays pinned to the trailing edge.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(gc.glassFill)
                .padding(GlassTokens.spaceMd),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                painter = painterResource(R.drawable.alps_epic_logo),
                contentDescription = "Alps Epic",
                modifier = Modifier.size(40.dp).clip(RoundedCornerShape(8.dp)),
            )
            Spacer(Modifier.width(GlassTokens.spaceSm))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "AlpsEpics",
                    color = gc.onGlass,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    text = "Cycling Community",
                    color = gc.onGlassSecondary,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // The close is launched on scope because DrawerState.close() is a suspend function
            // that animates the drawer shut.
            IconButton(
                onClick = { scope.launch { drawerState.close() } },
                modifier = Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.surfaceVariant),
            ) {
                MenuIconContent(gc)
            }
        }

        // User block. With no signed-in user it falls back to "?" initials and the name "User",
        // and leaves out the handle line.
        Column(modifier = Modifier.padding(GlassTokens.spaceMd)) {
            // Passes the profile picture URL, which is null when there is no user, together with
            // the initials for UserAvatar to use at 48 dp.
            UserAvatar(
                currentUser?.bestProfilePictureUrl,
                currentUser?.initials ?: "?",
                48.dp,
            )
            Spacer(Modifier.height(GlassTokens.spaceSm))
            Text(
                text = currentUser?.fullName ?: "User",
                color = gc.onGlass,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            // The handle appears only when a user exists, prefixed with "@", so username "rider"
            // shows as "@rider".
            if (currentUser != null) {
                Text(
                    text = "@" + currentUser.username,
                    color = gc.onGlassSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Shown only when a club is selected. The row's text is a fixed label, not the club
            // name.
            if (selectedClubName != null) {
                Spacer(Modifier.height(4.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = Icons.Filled.Verified,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = gc.accent,
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(
                        text = "AlpsEpics Member",
                        color = gc.accent,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }

        HorizontalDivider(color = gc.glassBorder)

        // weight(1f) gives this column the height left after the fixed parts. verticalScroll then
        // lets a long list scroll inside it while the logout entry and footer stay at the bottom.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
        ) {
            // A section opens with its header text when it has one. The index check keeps a
            // headerless first section from getting a second divider, since the divider under the
            // user block already separates it.
            drawerSections.forEachIndexed { i, drawerSection ->
                if (drawerSection.header != null) {
                    Text(
                        text = drawerSection.header,
                        modifier = Modifier.padding(
                            start = GlassTokens.spaceMd,
                            top = GlassTokens.spaceMd,
                            bottom = 4.dp,
                        ),
                        color = gc.onGlassTertiary,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 1.sp,
                        style = MaterialTheme.typography.labelSmall,
                    )
                } else if (i > 0) {
                    // Sections without a header are separated by a divider
                    HorizontalDivider(
                        modifier = Modifier.padding(vertical = 4.dp),
                        color = gc.glassBorder,
                    )
                }
                // Entries are built in the section's item order. For the messenger route, a
                // missing "messenger" key in badgeCounts counts as zero, so no badge is drawn.
                for (item in drawerSection.items) {
                    // Only the messenger entry carries an unread badge
                    val badgeCount =
                        if (item.route == "messenger") badgeCounts["messenger"] ?: 0 else 0
                    // An entry is highlighted only when the current destination's route equals the
                    // item's route exactly. A null destination leaves every entry unselected.
                    val isSelected = currentDestination?.route == item.route
                    // On tap, the close animation is launched and onNavigate is called right away
                    // without waiting for it, so navigation starts while the drawer is still
                    // sliding shut.
                    NavigationDrawerItem(
                        label = { DrawerItemLabel(item, badgeCount, gc) },
                        selected = isSelected,
                        onClick = {
                            scope.launch { drawerState.close() }
                            onNavigate(item.route)
                        },
                        modifier = Modifier.padding(horizontal = GlassTokens.spaceSm),
                        icon = { DrawerItemIcon(item) },
                    )
                }
            }
        }

        // Divider between the scrollable list and the logout entry, which sits outside the scroll
        // area and so stays visible.
        HorizontalDivider(color = gc.glassBorder)

        // Logout is never shown as selected. Tapping it closes the drawer the same way navigation
        // entries do, then calls onLogout.
        NavigationDrawerItem(
            label = { LogoutLabel(gc) },
            selected = false,
            onClick = {
                scope.launch { drawerState.close() }
                onLogout()
            },
            modifier = Modifier.padding(horizontal = GlassTokens.spaceSm),
            icon = { LogoutIcon(gc) },
        )
        // Footer text fixed in the code, drawn full width in the tertiary colour at the very
        // bottom of the drawer.
        Text(
            text = "Version 1.1.2",
            modifier = Modifier
                .padding(
                    horizontal = GlassTokens.spaceMd,
                    vertical = GlassTokens.spaceSm,
                )
                .fillMaxWidth(),
            color = gc.onGlassTertiary,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
