/*
 * Asks ConnectivityManager for the active network; the result is false when there is none or when
 * it reports that it is not connected.
 */
package com.utility.common

import android.content.Context
import android.net.ConnectivityManager

/**
 * True when a network is connected.
 */
fun Context.isInternetAvailable(): Boolean {
    val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    return manager.activeNetworkInfo?.isConnected == true
}
