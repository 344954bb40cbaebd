/*
 * Base for dialogs that load their content view from getContentViewId, set the window width as a
 * fraction of the screen width, then call init. show starts the enter animation once the dialog is
 * shown. When setExitAnim gives an AnimatorSet, dismiss plays it first and closes the dialog only
 * when it ends.
 */
package com.ixnevik.adameg

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.app.Dialog
import android.content.Context
import android.os.Bundle

/**
 * A dialog of the given layout whose width is setWidthScale() of the screen's. An AnimatorSet
 * returned by setEnterAnim runs on show, one returned by setExitAnim runs before dismiss.
 */
abstract class BaseDialog(context: Context) : Dialog(context) {

    var mcontext: Context = context

    abstract fun init()

    abstract fun getContentViewId(): Int

    abstract fun setWidthScale(): Float

    abstract fun setEnterAnim(): Any?

    abstract fun setExitAnim(): Any?

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getContentViewId())
        window?.let {
            val params = it.attributes
            // With a 1080-pixel-wide screen and a scale of 0.8, the width is 864. The window's
            // height is not changed.
            params.width = (context.resources.displayMetrics.widthPixels * setWidthScale()).toInt()
            it.attributes = params
        }
        init()
    }

    override fun show() {
        super.show()
        (setEnterAnim() as? AnimatorSet)?.start()
    }

    override fun dismiss() {
        val exitAnim = setExitAnim() as? AnimatorSet
        if (exitAnim == null) {
            super.dismiss()
            return
        }
        exitAnim.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // dismissNow goes straight to Dialog.dismiss. Calling dismiss here would start the
                // exit animation again instead of closing.
                dismissNow()
            }
        })
        exitAnim.start()
    }

    private fun dismissNow() {
        super.dismiss()
    }
}
