// Stand-in for the video-ad loader: ads are not rebuilt, so no ad is shown and the callback runs
// at once.
package com.ads.loader

fun loadGGVideo(callback: () -> Unit) {
    callback()
}
