/*
 * Keeps a lazily built single instance holding a nullable application context.
 */
package com.dalnonia.socket.utils

import android.content.Context

class ContextHelper {
    private var appContext: Context? = null

    companion object {
        private val instance by lazy { ContextHelper() }
    }
}
