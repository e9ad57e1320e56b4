package com.dalnonia.socket.connection

import com.dalnonia.socket.Constants
import com.dalnonia.socket.bean.SocketAddress
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

internal class ClientConnection : TcpConnection() {

    @Throws(IOException::class, InterruptedException::class)
    override fun openSocket(socketAddress: SocketAddress): Socket {
        // Waits 300 ms before every connect; an interrupt here surfaces as InterruptedException.
        Thread.sleep(300)
        val socket = Socket()
        // The connect and each blocking read are limited to 20 s.
        socket.connect(InetSocketAddress(socketAddress.getIp(), socketAddress.port), Constants.SOCKET_CONNECT_TIMEOUT)
        socket.soTimeout = Constants.SOCKET_CONNECT_TIMEOUT
        socket.tcpNoDelay = true
        socket.keepAlive = true
        return socket
    }

    override val isServer: Boolean
        get() = false

}
