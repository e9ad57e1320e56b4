package com.dalnonia.socket.bean

/**
 * The ip is exposed only through getIp(); port is public.
 */
class SocketAddress(private val ip: String, val port: Int) {

    fun getIp(): String {
        return ip
    }

}
