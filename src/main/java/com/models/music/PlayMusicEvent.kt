package com.models.music

/**
 * Asks the player to play music; list is the list it was picked from.
 */
class PlayMusicEvent(
    val music: MusicListResponse.Data,
    val isPlaying: Boolean,
    val list: List<MusicListResponse.Data>
)
