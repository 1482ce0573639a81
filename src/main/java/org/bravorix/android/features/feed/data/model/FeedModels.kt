package org.bravorix.android.features.feed.data.model

import org.bravorix.android.features.groupride.data.model.GroupRideFeedPost

/** Maps a group-ride post to a feed item: a voice note or a photo post. */
fun GroupRideFeedPost.toFeedItem(): FeedItem = FeedItem(
    type = if (isVoice) FeedItemType.VOICE_NOTE else FeedItemType.PHOTO_POST,
    id = id,
    userId = userId,
    username = username,
    firstName = firstName,
    lastName = lastName,
    profilePicture = profilePicture,
    audioUrl = audioUrl,
    audioDurationSeconds = audioDurationS,
    caption = content,
    createdAt = createdAt,
)
