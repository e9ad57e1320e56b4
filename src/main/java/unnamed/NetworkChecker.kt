package unnamed

import android.content.Context
import android.net.ConnectivityManager

object NetworkChecker {
    /** True when the active network is connected. */
    @Suppress("DEPRECATION")
    fun isConnected(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.activeNetworkInfo?.isConnected == true
    }

    fun isNetworkConnected(context: Context): Boolean = isConnected(context)
}

typealias NetworkUtils = NetworkChecker
