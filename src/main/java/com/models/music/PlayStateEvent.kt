package com.models.music

/**
 * Posted by the player when the current song starts, pauses or ends.
 */
class PlayStateEvent(
    val current: MusicListResponse.Data,
    val isPlaying: Boolean
)
