package com.dalnonia.socket.connection

import com.dalnonia.socket.bean.SocketAddress
import com.dalnonia.socket.dispatcher.MessageDispatcher
import com.dalnonia.socket.download.FileDownloader
import com.dalnonia.socket.heartbeat.IHeartbeatManager
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

interface IConnectionManager {

    /**
     * start connect
     */
    fun connect(socketAddress: SocketAddress, downloader: FileDownloader?)

    /**
     * stop connect
     */
    fun interruptConnect()

    /**
     * send data
     */
    fun sendBytes(bytes: ByteArray)

    /**
     * The streams are null while no socket is connected.
     */
    @get:Throws(IOException::class)
    val inputStream: InputStream?
    @get:Throws(IOException::class)
    val outputStream: OutputStream?
    val heartbeatManager: IHeartbeatManager?
    val messageDispatcher: MessageDispatcher?
    fun addCallback(callback: ConnectionCallback)
    fun removeCallback(callback: ConnectionCallback)
    val isServer: Boolean
    /**
     * With repeat true, reconnects to the last address with callbacks kept; otherwise callbacks
     * are dropped.
     */
    fun close(repeat: Boolean)

}
