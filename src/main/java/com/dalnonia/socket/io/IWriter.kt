package com.dalnonia.socket.io

import java.io.IOException

interface IWriter {
    fun start2()
    fun write(data: ByteArray)

    @Throws(IOException::class)
    fun stop()
}
