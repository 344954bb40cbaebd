package com.utility.common

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.gyf.immersionbar.ImmersionBar

object StatusBarHelper {

    /**
     * Pads the title bar by the status bar's height, so its content sits below the status bar.
     * A bar of fixed height grows by the same amount.
     */
    fun setPaddingSmart(activity: Activity, view: View) {
        val statusBarHeight = ImmersionBar.getStatusBarHeight(activity)
        val params = view.layoutParams
        if (params != null && params.height > 0) {
            params.height += statusBarHeight
        }
        view.setPadding(view.paddingLeft, view.paddingTop + statusBarHeight, view.paddingRight, view.paddingBottom)
    }

    /**
     * Dark status-bar icons when dark is true, light ones otherwise.
     */
    fun darkMode(activity: Activity, dark: Boolean) {
        ImmersionBar.with(activity).statusBarDarkFont(dark).init()
    }
}
