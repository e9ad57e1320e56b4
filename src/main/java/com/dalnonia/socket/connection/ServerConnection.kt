package com.dalnonia.socket.connection

import com.dalnonia.socket.Constants
import com.dalnonia.socket.bean.SocketAddress
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket

internal class ServerConnection : TcpConnection() {

    private var serverSocket: ServerSocket? = null

    @Throws(IOException::class, InterruptedException::class)
    override fun closeSocket() {
        // Closing the server socket makes a pending accept throw, ending runConnect with an
        // IOException.
        super.closeSocket()
        serverSocket?.close()
    }

    @Throws(IOException::class)
    override fun openSocket(socketAddress: SocketAddress): Socket? {
        val server = ServerSocket()
        serverSocket = server
        // Must be set before bind so a quick rebind to the same port is not refused.
        server.reuseAddress = true
        server.bind(InetSocketAddress(socketAddress.port))
        // Blocks until one client connects; only that single socket is served.
        val clientSocket: Socket? = server.accept()
        clientSocket?.apply {
            soTimeout = Constants.SOCKET_CONNECT_TIMEOUT
            tcpNoDelay = true
            keepAlive = true
        }
        return clientSocket
    }

    override val isServer: Boolean
        get() = true
}
