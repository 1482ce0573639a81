/*
 * Wraps the approve icon in a tappable button that passes the approval of one join request to the
 * club view model.
 */
package org.bravorix.android.features.club.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import org.bravorix.android.features.club.data.Club
import org.bravorix.android.features.club.data.ClubJoinRequest
import org.bravorix.android.ui.glass.GlassColorScheme

@Composable
internal fun LazyItemScope.ApproveRequestAction(
    clubViewModel: ClubViewModel,
    club: Club,
    request: ClubJoinRequest,
    gc: GlassColorScheme
) {
    // The view model receives the club id and then the request id; the button keeps no state of
    // its own.
    IconButton(onClick = { clubViewModel.approveRequest(club.id, request.id) }) {
        ApproveIcon(gc)
    }
}
