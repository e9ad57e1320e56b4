package unnamed

import android.util.Log

/** Debug log of the socket layer (logcat, tag "socket"). */
object Logger {
    fun log(msg: String) {
        Log.d("socket", msg)
    }
}

typealias LogUtils = Logger
typealias LogUtil = Logger
