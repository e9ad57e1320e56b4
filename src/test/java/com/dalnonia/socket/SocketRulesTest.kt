/*
 * Tests the socket layer against itself under Robolectric. A sender's packets are captured and
 * then replayed into a receiver, a writer is driven into a failing stream, and two ConnectVM ends
 * connect over loopback. The link helper fakes IConnectionManager with a dynamic proxy, so each
 * test sees exactly the bytes sent and chooses what is read. The callback objects append short
 * strings to events, and the assertions compare that list in order, so the order of the callbacks
 * is part of what is tested.
 */
package com.dalnonia.socket

import android.net.wifi.p2p.WifiP2pInfo
import android.os.Environment
import androidx.documentfile.provider.DocumentFile
import com.dalnonia.socket.connection.IConnectionManager
import com.dalnonia.socket.dispatcher.MessageDispatcher
import com.dalnonia.socket.download.FileDownloader
import com.dalnonia.socket.heartbeat.HeartbeatManager
import com.dalnonia.socket.io.SimpleReader
import com.dalnonia.socket.io.SimpleWriter
import com.dalnonia.socket.utils.MessageUtils
import com.dalnonia.socket.wrap.FileWrapper
import com.dalnonia.socket.wrap.UploadCallback
import com.dalnonia.stubs.DirDocumentsProvider
import com.dalnonia.transfer.line.android.vm.ConnectVM
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.lang.reflect.Proxy
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowStatFs

/** The wire rules both phones rest on. */
@RunWith(RobolectricTestRunner::class)
class SocketRulesTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()
    private val events = ArrayList<String>()

    /** A link that keeps what is sent and serves [input] to read. */
    private fun link(sent: MutableList<ByteArray>, input: InputStream? = null, output: OutputStream? = null, dispatcher: (IConnectionManager) -> MessageDispatcher? = { null }): IConnectionManager {
        var cm: IConnectionManager? = null
        // These are lazy because cm is still null while the proxy is being built; the heartbeat
        // and the dispatcher are made on first request, after cm is set.
        val heartbeat by lazy { HeartbeatManager(cm!!) }
        val md by lazy { dispatcher(cm!!) }
        // Each call is answered by method name: sent bytes are appended to sent, the streams come
        // from the arguments, and any method not listed returns null.
        cm = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IConnectionManager::class.java)) { _, m, a ->
            when (m.name) {
                "sendBytes" -> sent.add(a[0] as ByteArray).let { null }
                "getInputStream" -> input
                "getOutputStream" -> output
                "getHeartbeatManager" -> heartbeat
                "getMessageDispatcher" -> md
                "isServer" -> true
                else -> null
            }
        } as IConnectionManager
        return cm
    }

    private val upload = object : UploadCallback {
        override fun onUploadCount(count: Int) { events.add("count $count") }
        override fun onUploadStart(totalSize: Long) { events.add("start $totalSize") }
        override fun onUploadProgress(progressInPercentage: Int, speedInMBps: Long) {}
        override fun onUploadFinish(count: Long, currentFreeSpace: Long) { events.add("finish $count") }
        override fun onUploadFail() { events.add("fail") }
    }

    private val download = object : FileDownloader.DownloadCallback {
        override fun onStart() { events.add("onStart") }
        override fun onError(msg: String) { events.add("error") }
        override fun onProgress(progress: Int) {}
        override fun onFileStart(name: String, size: Long) {}
        override fun onFileDone(isError: Boolean) {}
        override fun onAllDone(isError: Boolean) { events.add("allDone $isError") }
        override fun onTotalSize(size: Long) { events.add("total $size") }
        override fun onAllProgress(progress: Int) {}
    }

    @Test
    fun senderFramesTheFileSequenceReceiverReassemblesAndAcksWithFreeSize() {
        // Storage with 700 available blocks of 4 KiB, so the receiver should report 700 * 4096 =
        // 2,867,200 free bytes.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 700)
        DirDocumentsProvider.register(tmp.root)
        val chats = File(tmp.root, "Android/data/jp.naver.line.android/files/chats")
        File(chats, "u1/c1").mkdirs()
        File(chats, "u1/c1/a.txt").writeBytes(ByteArray(1000))
        File(chats, "u2/c2").mkdirs()
        // 300 KiB is 307,200 bytes, large enough to be split over several data packets.
        File(chats, "u2/c2/big.jpg").writeBytes(ByteArray(300 * 1024) { it.toByte() })
        val tree = DocumentFile.fromTreeUri(app, DirDocumentsProvider.treeUri("Android/data/jp.naver.line.android"))!!

        val packets = ArrayList<ByteArray>()
        FileWrapper(link(packets)).uploadMediaFiles(app, arrayListOf(tree.findFile("files")!!.findFile("chats")!!), upload)
        // Two files, 1000 + 307,200 = 308,200 bytes in all.
        assertEquals(listOf("count 2", "start ${1000 + 300 * 1024}", "finish 2"), events)

        // Framing: length, NETCONTENT_PROTO, package type, NetMsg(REQ_DATA_FILE, body).
        val types = packets.map { p ->
            assertEquals(p.size, MessageUtils.readInt32(p, 0))
            assertEquals(1.toByte(), p[4])
            assertEquals(1, NetMsgPro.NetMsg.parseFrom(p.copyOfRange(6, p.size)).reqDataType)
            p[5].toInt()
        }
        // Type 1 opens the sequence and 5 closes it. Each file in between is a 2 (parsed below as
        // FileHead), its 3s (FileData) and a 4. The 1000-byte file needs one 3, and big.jpg needs
        // three.
        assertEquals(listOf(1, 2, 3, 4, 2, 3, 3, 3, 4, 5), types)
        val bodies = packets.map { NetMsgPro.NetMsg.parseFrom(it.copyOfRange(6, it.size)).data }
        val sd = Environment.getExternalStorageDirectory().absolutePath
        assertEquals("$sd/Android/data/jp.naver.line.android/files/chats/u2/c2/big.jpg", FilePro.FileHead.parseFrom(bodies[4]).filePath)
        // 131,072 + 131,072 + 45,056 = 307,200: two full 128 KiB chunks, then the rest.
        assertEquals(listOf(131072, 131072, 45056), (5..7).map { FilePro.FileData.parseFrom(bodies[it]).data.size() })

        // The receiver reads the stream in odd pieces, acks every packet with its free size and,
        // with no folder to write into, reports the whole transfer as failed.
        val all = packets.reduce { a, b -> a + b }
        val pieces = object : ByteArrayInputStream(all) {
            // No read returns more than 1000 bytes, so one 128 KiB packet needs at least 132
            // reads, and the length field must drive reassembly.
            override fun read(b: ByteArray, off: Int, len: Int) = super.read(b, off, minOf(len, 1000))
        }
        val acks = ArrayList<ByteArray>()
        val downloader = FileDownloader(app, null, download)
        val receiver = link(acks, pieces) { MessageDispatcher(it).apply { setDownloader(downloader) } }
        val reader = SimpleReader(receiver)
        // Reads until readChunk returns -1 at the end of the stream.
        while (reader.readChunk() != -1) Unit
        // After the sender's three events come the announced total, one error per file, and the
        // end flagged as failed.
        assertEquals(listOf("count 2", "start ${1000 + 300 * 1024}", "finish 2", "total ${1000 + 300 * 1024}", "error", "error", "allDone true"), events)
        // One ack per packet, ten in all.
        assertEquals(packets.size, acks.size)
        val ack = acks[0]
        assertEquals(3.toByte(), ack[4])
        assertEquals(700 * 4096L, NetMsgPro.SDFreeSize.parseFrom(ack.copyOfRange(6, ack.size)).freeSize)
        // Feeding the ack to a fresh dispatcher stores its free size in the process-wide
        // MessageUtils.sdSize.
        MessageDispatcher(link(ArrayList())).dispatch(ack)
        assertEquals(700 * 4096L, MessageUtils.sdSize)
    }

    /**
     * Loopback as the group owner address lets both ends of a link run in this one JVM.
     */
    private val info = { owner: Boolean -> WifiP2pInfo().apply { isGroupOwner = owner; groupOwnerAddress = InetAddress.getByName("127.0.0.1") } }

    @Test
    fun aFailedWriteStopsTheWriterWithoutBlockingLaterWrites() {
        val writer = SimpleWriter(link(ArrayList(), output = object : OutputStream() { override fun write(b: Int) = throw IOException("peer gone") }))
        writer.start()
        // Each of the 150 writes must return within the 5 s join, even though the stream throws.
        val sender = thread(isDaemon = true) { repeat(150) { writer.write(ByteArray(8)) } }
        sender.join(5000)
        assertFalse(sender.isAlive)
    }

    @Test
    fun anInterruptWhileConnectingKeepsTheLinkClosed() {
        ServerSocket().use { server ->
            server.reuseAddress = true
            server.bind(InetSocketAddress("127.0.0.1", 51212))
            val client = ConnectVM(app).connect(info(false), null)!!
            client.interruptConnect()
            server.accept().use {
                // The 300 ms give the interrupted connect time to finish; the output stream must
                // still be unset.
                Thread.sleep(300)
                assertNull(client.outputStream)
            }
        }
    }

    @Test
    fun closingAnOpenLinkStillReachesTheDownloader() {
        val server = ConnectVM(app).connect(info(true), FileDownloader(app, null, download))!!
        val client = ConnectVM(app).connect(info(false), null)!!
        val end = System.currentTimeMillis() + 10000
        // Polls for up to 10 s until the client has connected and the server holds its input
        // stream.
        while (server.inputStream == null && System.currentTimeMillis() < end) Thread.sleep(20)
        server.close(false)
        client.close(false)
        // On failure, the message lists the events collected.
        assertTrue(events.toString(), "onStart" in events)
    }
}
