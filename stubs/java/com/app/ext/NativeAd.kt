// Stand-in for the app's native-ad loader: ads are not rebuilt, so no ad is filled and the
// container stays empty and hidden.
package com.app.ext

import android.app.Activity
import android.view.View
import android.widget.FrameLayout

fun loadNative(activity: Activity, container: FrameLayout, type: Int = 1) {
    container.removeAllViews()
    container.visibility = View.GONE
}
