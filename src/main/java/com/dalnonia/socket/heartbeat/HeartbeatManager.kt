/*
 * Keeps a connection alive and watches it for silence. A client-side executor sends heartbeat
 * packets at a fixed rate. A separate detector compares the current time with activeTime, which
 * the dispatcher updates on every packet, and interrupts the connection once more than 60 seconds
 * have passed. Each start method first stops its own executor, so at most one sender and one
 * detector run at a time.
 */
package com.dalnonia.socket.heartbeat

import com.dalnonia.socket.Constants
import com.dalnonia.socket.connection.IConnectionManager
import com.dalnonia.socket.utils.MessageUtils
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class HeartbeatManager(private val connectionManager: IConnectionManager) : IHeartbeatManager {
    private var heartService: ScheduledExecutorService? = null
    private var detectService: ScheduledExecutorService? = null
    /**
     * Volatile because it is written on the receiving thread and read on the detector's executor
     * thread.
     */
    @Volatile
    private var activeTime = 0L

    // Interrupts the connection when nothing was received for 60 seconds.
    override fun startDetect() {
        stopDetect()
        detectService = Executors.newSingleThreadScheduledExecutor()
        detectService?.scheduleAtFixedRate({
            val current = System.currentTimeMillis()
            // 3 × 20 × 1000 = 60000 ms of silence triggers the interrupt.
            if (current - activeTime > 3 * 20 * 1000) {
                connectionManager.interruptConnect()
            }
        }, Constants.HEART_DETECT_MILLIS, Constants.HEART_DETECT_MILLIS, TimeUnit.MILLISECONDS)
    }

    override fun startHeartbeat() {
        // The server side never sends heartbeats; it only runs detection.
        if (!connectionManager.isServer) {
            stopHeartbeat()
            heartService = Executors.newSingleThreadScheduledExecutor()
            // Initial delay 0, so the first heartbeat goes out immediately.
            heartService?.scheduleAtFixedRate({
                connectionManager.sendBytes(MessageUtils.heartData)
            }, 0, Constants.HEART_BEAT_MILLIS, TimeUnit.MILLISECONDS)
        }
    }

    override fun stopDetect() {
        detectService?.shutdownNow()
        detectService = null
    }

    override fun stopHeartbeat() {
        heartService?.shutdownNow()
        heartService = null
    }

    override fun updateActiveTime(now: Long) {
        activeTime = now
    }
}
