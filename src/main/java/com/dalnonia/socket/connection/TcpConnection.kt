package com.dalnonia.socket.connection

import com.dalnonia.socket.bean.SocketAddress
import com.dalnonia.socket.dispatcher.MessageDispatcher
import com.dalnonia.socket.download.FileDownloader
import com.dalnonia.socket.heartbeat.HeartbeatManager
import com.dalnonia.socket.heartbeat.IHeartbeatManager
import com.dalnonia.socket.io.IIOManager
import com.dalnonia.socket.io.IOManager
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.util.concurrent.CopyOnWriteArraySet
import unnamed.Logger
import unnamed.ThreadPool

internal abstract class TcpConnection : IConnectionManager {

    private var address: SocketAddress? = null
    private var downloader: FileDownloader? = null

    private var socket: Socket? = null
    // Set by interruptConnect, cleared by connect: an attempt still opening its socket then closes it.
    @Volatile
    private var connectInterrupted = false
    override var heartbeatManager: IHeartbeatManager? = null

    private var ioManager: IIOManager? = null
    override var messageDispatcher: MessageDispatcher? = null

    private val callbacks: MutableSet<ConnectionCallback> = CopyOnWriteArraySet()

    override fun interruptConnect() {
        Logger.log("connectInterrupt")
        connectInterrupted = true
        close(false)
    }

    @get:Throws(IOException::class)
    override val outputStream: OutputStream?
        get() {
            // Null until runConnect has stored a connected socket.
            socket?.takeIf { it.isConnected && !it.isClosed }?.apply {
                return getOutputStream()
            }
            return null
        }

    @get:Throws(IOException::class)
    override val inputStream: InputStream?
        get() {
            socket?.takeIf { it.isConnected && !it.isClosed }?.apply {
                return getInputStream()
            }
            return null
        }

    /**
     * The socket closes first, then the IO and heartbeat stop. An IOException from closeSocket
     * skips the rest, so no onClosed and no reconnect.
     */
    override fun close(repeat: Boolean) {
        try {
            closeSocket()
            ioManager?.stop()
            heartbeatManager?.run {
                stopDetect()
                stopHeartbeat()
            }
            downloader?.notifyStart()
            for (callback in callbacks) {
                callback.onClosed()
            }
            if (repeat) {
                // address is set only by connect, so repeat before any connect just clears
                // callbacks.
                address?.let {
                    connect(it, downloader)
                    return
                }
            }
            // Reached only without reconnect; on reconnect the same callbacks receive the new
            // attempt's events.
            callbacks.clear()
        } catch (e: IOException) {
            e.printStackTrace()
            Logger.log("close socket err:$e")
        }
    }

    override fun addCallback(callback: ConnectionCallback) {
        callbacks.add(callback)
    }

    override fun removeCallback(callback: ConnectionCallback) {
        callbacks.remove(callback)
    }

    override fun connect(socketAddress: SocketAddress, downloader: FileDownloader?) {
        address = socketAddress
        this.downloader = downloader
        connectInterrupted = false
        // Each connect gets a fresh dispatcher bound to the current downloader.
        messageDispatcher = MessageDispatcher(this)
        messageDispatcher?.setDownloader(downloader)
        heartbeatManager?.run {
            stopDetect()
            stopHeartbeat()
        }
        // The old IO manager and socket are stopped before new managers replace them.
        ioManager?.stop()
        closeSocket()
        heartbeatManager = HeartbeatManager(this)
        ioManager = IOManager(this)
        // Runs on a pool thread because openSocket blocks (sleep or accept).
        ThreadPool.executor.execute { runConnect(this, socketAddress) }
    }

    override fun sendBytes(bytes: ByteArray) {
        ioManager?.send(bytes)
    }

    @Throws(IOException::class)
    open fun closeSocket() {
        socket?.close()
    }

    @Throws(IOException::class, InterruptedException::class)
    protected abstract fun openSocket(socketAddress: SocketAddress): Socket?

    companion object {
        private fun runConnect(connection: TcpConnection, socketAddress: SocketAddress) {
            try {
                // The socket field is set only after openSocket returns; until then sendBytes has
                // no live socket.
                connection.socket = connection.openSocket(socketAddress)
                if (connection.connectInterrupted) {
                    connection.closeSocket()
                    return
                }
                connection.heartbeatManager?.run {
                    startHeartbeat()
                    startDetect()
                }
                connection.ioManager?.start()
            } catch (e: IOException) {
                e.printStackTrace()
                Logger.log("open socket err:$e")
                for (callback in connection.callbacks) {
                    callback.onError(e.toString())
                }
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
            // onFinished fires on success, IOException and interrupt alike; onError precedes it
            // only for IOException.
            for (callback in connection.callbacks) {
                callback.onFinished()
            }
        }
    }
}
