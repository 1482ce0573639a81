package org.bravorix.android.features.feed.data.model

import org.bravorix.android.features.groupride.data.model.GroupRideFeedPost

/** Maps a group-ride post to a feed item: a voice note or a photo post. */
fun GroupRideFeedPost.toFeedItem(): FeedItem = FeedItem(
    itemType = if (isVoice) FeedItemType.VOICE_NOTE else FeedItemType.PHOTO_POST,
    id = id,
    userId = userId,
    userName = username,
    userFirstName = firstName,
    userLastName = lastName,
    userProfilePicture = profilePicture,
    audioUrl = audioUrl,
    durationS = audioDurationS,
    textContent = content,
    timestamp = createdAt,
    source = FeedItemSource.GroupMessage,
)
