/*
 * Tells whether ConnectivityManager reports an active network that is connected; no active network
 * at all counts as offline.
 */
package com.midazo.hoki55

import android.content.Context
import android.net.ConnectivityManager

class ConnectionDetector {

    fun isConnected(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = cm.activeNetworkInfo
        return info != null && info.isConnected
    }
}
