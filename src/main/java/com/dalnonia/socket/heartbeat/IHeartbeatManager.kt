/*
 * Lifecycle contract for sending heartbeats and detecting silence, plus activity updates.
 */
package com.dalnonia.socket.heartbeat

interface IHeartbeatManager: OnActiveListener {

    fun startDetect()

    fun startHeartbeat()

    fun stopDetect()

    fun stopHeartbeat()
}
