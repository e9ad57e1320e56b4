/*
 * Contract for a writer that accepts byte arrays and can be stopped.
 */
package com.dalnonia.socket.io

import java.io.IOException

interface IWriter {
    fun start()
    fun write(data: ByteArray)

    @Throws(IOException::class)
    fun stop()
}
