package org.bravorix.android

import android.net.Uri

/** The screen a tapped notification opens once the user is signed in. */
sealed class DeepLinkTarget {
    data class Messenger(val conversationId: Int) : DeepLinkTarget()
    data class Activity(val activityId: Int) : DeepLinkTarget()
    data class GroupRide(val rideId: Int) : DeepLinkTarget()

    companion object {
        /**
         * Reads `bravorix://group-ride|activity|messenger/{id}`; any other URI, or an id that is
         * not a number, gives null.
         */
        fun from(uri: Uri?): DeepLinkTarget? {
            if (uri?.scheme != "bravorix") return null
            val id = uri.pathSegments.firstOrNull()?.toIntOrNull() ?: return null
            return when (uri.host) {
                "group-ride" -> GroupRide(id)
                "activity" -> Activity(id)
                "messenger" -> Messenger(id)
                else -> null
            }
        }
    }
}
