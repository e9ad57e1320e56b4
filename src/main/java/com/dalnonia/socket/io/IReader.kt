/*
 * Contract for a background reader that can be started and stopped.
 */
package com.dalnonia.socket.io

import java.io.IOException

interface IReader {
    @Throws(IOException::class)
    fun stop()
    fun start()
}
