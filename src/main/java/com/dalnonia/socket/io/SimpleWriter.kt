/*
 * Sends byte arrays on one background thread. write puts them on a bounded queue, blocking while
 * it is full, and the thread takes each in order and writes it to the output stream in flushed
 * chunks. A failed write or a stop ends the thread, and any queued arrays not yet sent are then
 * discarded.
 */
package com.dalnonia.socket.io

import com.dalnonia.socket.Constants
import com.dalnonia.socket.connection.IConnectionManager
import unnamed.LogUtil
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.ArrayBlockingQueue

class SimpleWriter(private val connectionManager: IConnectionManager) : IWriter {
    private var writerThread: Thread? = null

    @Volatile
    private var isStop = false
    /**
     * Holds at most TASK_QUEUE_SIZE arrays; take blocks the thread while the queue is empty.
     */
    private val cmdQueue: ArrayBlockingQueue<ByteArray> = ArrayBlockingQueue(Constants.TASK_QUEUE_SIZE)
    private val writerTask: Runnable

    init {
        writerTask = Runnable {
            try {
                while (!isStop) {
                    sendPacket(cmdQueue.take())
                }
            } catch (e: InterruptedException) {
                // Reached when stop interrupts the thread during take.
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
                // A failed write stops the writer, so write no longer queues and no caller blocks.
                isStop = true
                cmdQueue.clear()
            }
        }
    }

    override fun start() {
        if (writerThread != null && writerThread!!.isAlive) return
        isStop = false
        writerThread =
            Thread(
                writerTask,
                "writer thread"
            )
        writerThread!!.start()
    }

    override fun write(data: ByteArray) {
        try {
            // Arrays written after stop or a failed write are dropped silently.
            if (isStop) return
            cmdQueue.put(data)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    @Throws(IOException::class)
    override fun stop() {
        // Joins before clearing the queue and closing the output stream; both of these happen even
        // when no thread was running.
        if (writerThread != null && writerThread!!.isAlive && !writerThread!!.isInterrupted) {
            isStop = true
            writerThread!!.interrupt()
            writerThread!!.join()
            writerThread = null
        }
        cmdQueue.clear()
        connectionManager.outputStream?.close()
    }

    // Writes the packet in chunks of at most 16384 bytes.
    @Throws(IOException::class)
    fun sendPacket(pk: ByteArray?) {
        if (pk == null) return
        var leftLength = pk.size
        LogUtil.log("send pkLength:$leftLength")
        val bbPack = ByteBuffer.allocate(Constants.MAX_WRITE)
        var pos = 0
        while (leftLength > 0) {
            // A 40000-byte packet goes out as 16384, 16384 and 7232 bytes.
            val packetLength = leftLength.coerceAtMost(Constants.MAX_WRITE)
            bbPack.clear()
            bbPack.rewind()
            // clear resets position and limit, put copies the slice, and flip limits reads to
            // packetLength bytes.
            bbPack.put(pk, pos, packetLength)
            bbPack.flip()
            val pack = ByteArray(packetLength)
            bbPack.get(pack)
            connectionManager.outputStream!!.write(pack)
            connectionManager.outputStream!!.flush()
            pos += packetLength
            leftLength -= packetLength
        }
    }
}
