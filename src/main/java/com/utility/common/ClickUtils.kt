package com.utility.common

import android.os.SystemClock
import android.view.View

object ClickUtils {

    private const val INTERVAL = 1000L

    interface OnEvent {
        fun onEventClick()
    }

    /**
     * Runs onEventClick on a tap; a further tap within a second of the last one that ran is ignored.
     */
    fun doubleClick(view: View, onEvent: OnEvent) {
        var lastClick = 0L
        view.setOnClickListener {
            val now = SystemClock.elapsedRealtime()
            if (lastClick == 0L || now - lastClick >= INTERVAL) {
                lastClick = now
                onEvent.onEventClick()
            }
        }
    }
}
