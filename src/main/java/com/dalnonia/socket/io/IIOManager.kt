/*
 * Contract for starting, stopping and sending through a connection's I/O.
 */
package com.dalnonia.socket.io

import java.io.IOException

interface IIOManager {

    fun start()

    @Throws(IOException::class)
    fun stop()
    fun send(data: ByteArray)
}
