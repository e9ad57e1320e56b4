/*
 * Receives the time of the latest incoming activity, in milliseconds.
 */
package com.dalnonia.socket.heartbeat

interface OnActiveListener {
    fun updateActiveTime(now: Long)
}
