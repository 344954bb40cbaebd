package com.models.music

/**
 * A page of songs; data is null when the page holds none.
 */
class MusicListResponse(
    val code: Int = 0,
    val data: List<Data>? = null
) {
    class Data(
        var id: String? = null,
        var name: String? = null,
        var singer: String? = null,
        var url: String? = null,
        /** Set on the client while this song plays. */
        var isPlaying: Boolean = false
    )
}
