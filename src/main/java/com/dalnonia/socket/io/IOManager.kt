/*
 * Pairs one queued writer and one reader on the same connection manager; start and stop handle the
 * writer before the reader, and send only hands bytes to the writer's queue.
 */
package com.dalnonia.socket.io

import com.dalnonia.socket.connection.IConnectionManager
import java.io.IOException

class IOManager(private val connectionManager: IConnectionManager) : IIOManager {
    private var writer: IWriter? = null

    private var reader: IReader? = null

    init {
        writer = SimpleWriter(connectionManager)
        reader = SimpleReader(connectionManager)
    }

    @Throws(IOException::class)
    override fun stop() {
        writer?.stop()
        reader?.stop()

    }

    override fun start() {
        writer?.start()
        reader?.start()
    }

    override fun send(data: ByteArray) {
        writer?.write(data)
    }

}
