/*
 * Reads length-prefixed packets from the connection's input stream on one background thread and
 * passes each complete packet to the message dispatcher. The thread repeats readChunk until it is
 * stopped or the stream ends. Bytes read past a packet's end wait in remain until the next
 * readChunk call dispatches them. Any IOException, such as a bad length prefix, ends the thread
 * after printing its stack trace.
 */
package com.dalnonia.socket.io

import com.dalnonia.socket.Constants
import com.dalnonia.socket.connection.IConnectionManager
import com.dalnonia.socket.utils.MessageUtils
import java.io.ByteArrayOutputStream
import java.io.IOException

class SimpleReader(private val connectionManager: IConnectionManager) : IReader {
    private var readerThread: Thread? = null
    /**
     * Bytes read past the last dispatched packet, carried between readChunk calls.
     */
    private var remain: ByteArray? = null

    /**
     * Set by stop on the caller's thread and read by the reader loop.
     */
    @Volatile
    private var isStop = false
    private val readTask: Runnable

    init {
        readTask = Runnable {
            try {
                while (!isStop) {
                    if (readChunk() == -1) break
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Joins before closing the input stream; the close runs whether or not a thread was running.
     */
    @Throws(IOException::class)
    override fun stop() {
        if (readerThread != null && readerThread!!.isAlive && !readerThread!!.isInterrupted) {
            isStop = true
            readerThread!!.interrupt()

            readerThread!!.join()
            readerThread = null
        }
        connectionManager.inputStream?.close()
    }

    override fun start() {
        if (readerThread != null && readerThread!!.isAlive) return
        isStop = false
        readerThread = Thread(readTask, "reader thread")
        readerThread!!.start()
    }

    // Dispatches every complete length-prefixed packet in bytes and returns the incomplete rest.
    fun dispatchBuffered(bytes: ByteArray?): ByteArray? {
        if (bytes == null) return null
        // Peels one packet off the front and recurses on the rest; input shorter than a header or
        // than its first packet comes back unchanged.
        if (bytes.size < Constants.SOCKET_PROTO_HEAD) return bytes
        val length = readPacketLength(bytes)
        if (bytes.size < length) return bytes
        val dst = MessageUtils.copyRange(bytes, 0, length)
        val left =
            MessageUtils.copyRange(bytes, length, bytes.size - length)
        connectionManager.messageDispatcher!!.dispatch(dst)
        return dispatchBuffered(left)
    }

    // Reads the length prefix; a packet always holds at least its 6-byte header.
    @Throws(IOException::class)
    private fun readPacketLength(bytes: ByteArray): Int {
        val length = MessageUtils.readInt32(MessageUtils.copyRange(bytes, 0, 4), 0)
        // A negative prefix, from a set top bit, also fails here.
        if (length < Constants.SOCKET_PROTO_HEAD) throw IOException("Invalid packet length: $length")
        return length
    }


    // Reads until one packet is complete; returns -1 when the stream has ended.
    @Throws(IOException::class)
    fun readChunk(): Int {
        remain = dispatchBuffered(remain)
        val buffer = ByteArray(Constants.MAX_READ)
        var chunkLength = connectionManager.inputStream!!.read(buffer)
        if (chunkLength <= 0) return -1
        var data = MessageUtils.copyRange(buffer, 0, chunkLength)
        // Pending bytes go in front of the new chunk, which rebuilds a packet split across reads.
        if (remain != null && remain!!.isNotEmpty()) {
            val stream = ByteArrayOutputStream(remain!!.size + chunkLength)
            stream.write(remain, 0, remain!!.size)
            stream.write(buffer, 0, chunkLength)
            data = stream.toByteArray()
            chunkLength = data.size
        }
        if (chunkLength < 4) {
            remain = data
            return 1
        }
        val pkLength = readPacketLength(data)
        // Example: pkLength is 100 with 30 bytes in hand; a 50-byte read brings offset to 80, then
        // a 40-byte read supplies the last 20 and its other 20 become remain.
        if (chunkLength < pkLength) {
            var offset = chunkLength
            val pkStream = ByteArrayOutputStream(chunkLength + Constants.MAX_READ)
            pkStream.write(data, 0, chunkLength)
            while (true) {
                val nextBuffer = ByteArray(Constants.MAX_READ)
                val nextLength: Int = connectionManager.inputStream!!.read(nextBuffer)
                if (nextLength <= 0) {
                    return -1
                }
                if (nextLength < pkLength - offset) {
                    pkStream.write(nextBuffer, 0, nextLength)
                    offset += nextLength
                    continue
                }
                pkStream.write(nextBuffer, 0, pkLength - offset)
                remain = MessageUtils.copyRange(
                    nextBuffer, pkLength - offset,
                    nextLength - (pkLength - offset)
                )
                connectionManager.messageDispatcher!!.dispatch(pkStream.toByteArray())
                return 1
            }
        } else {
            // Any further whole packets left in remain are dispatched at the start of the next
            // call.
            val copyPkData: ByteArray = MessageUtils.copyRange(data, 0, pkLength)
            remain = MessageUtils.copyRange(data, pkLength, chunkLength - pkLength)
            connectionManager.messageDispatcher!!.dispatch(copyPkData)
            return 1
        }
    }
}
