package com.app.ext

import android.view.View

/**
 * Runs the block on a tap.
 */
fun View.click(block: () -> Unit) {
    setOnClickListener { block() }
}
