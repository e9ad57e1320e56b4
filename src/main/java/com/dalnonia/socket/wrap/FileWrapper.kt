/*
 * Sends a set of files over the socket connection as framed file packets and reports the upload to
 * an UploadCallback. uploadFiles and uploadMediaFiles turn their inputs into Items holding a path,
 * a size and a deferred opener, then hand them to upload, which emits the packets in order through
 * send. stopped() is checked before the init packet, before each file start and before each chunk.
 * Calling cancel from another thread therefore ends the upload at the next of those points. An
 * IOException inside upload ends it with onUploadFail.
 */
package com.dalnonia.socket.wrap

import android.content.Context
import androidx.documentfile.provider.DocumentFile
import com.dalnonia.socket.Constants
import com.dalnonia.socket.FilePro
import com.dalnonia.socket.NetMsgPro
import com.dalnonia.socket.connection.IConnectionManager
import com.dalnonia.socket.utils.MessageUtils
import com.dalnonia.socket.value.FilePackageType
import com.dalnonia.socket.value.NetMsgContentType
import com.dalnonia.socket.value.ReqDataType
import com.google.protobuf.ByteString
import java.io.File
import java.io.IOException
import java.io.InputStream

/**
 * The sending side: FILES_INIT with the total size, then per file FILE_START (legacy path and
 * size), FILE_PROGRESS chunks of 128 KiB and FILE_END, then FILES_DONE. Stops, sending nothing
 * more, once MessageUtils.isRelease is set or cancel() is called.
 */
class FileWrapper(private val cm: IConnectionManager) {

    /**
     * Opening is deferred, so only the current file's stream is open; use closes it before the
     * next file starts.
     */
    private class Item(val path: String, val size: Long, val open: () -> InputStream?)

    /**
     * Volatile so a cancel() from another thread is seen by the uploading loop.
     */
    @Volatile
    private var cancelled = false

    fun cancel() {
        cancelled = true
    }

    fun uploadFiles(files: MutableList<File>, cb: UploadCallback, ctx: Context) {
        upload(files.map { f -> Item(f.absolutePath, f.length()) { f.inputStream() } }, cb)
    }

    /**
     * Walks each tree (the "files/chats" folder) and names every file by the path it would have
     * under external storage, which is what the receiver parses.
     */
    fun uploadMediaFiles(ctx: Context, dirs: ArrayList<DocumentFile>, cb: UploadCallback) {
        val items = ArrayList<Item>()
        // A tree named chats yields paths such as base/chats/a/x for a file x inside its folder a.
        val base = "${Constants.sdcardPath}/Android/data/${Constants.LINE_PKG}/files"
        for (dir in dirs) collect(ctx, dir, "$base/${dir.name}", items)
        upload(items, cb)
    }

    private fun collect(ctx: Context, doc: DocumentFile, path: String, items: MutableList<Item>) {
        if (doc.isDirectory) {
            for (child in doc.listFiles()) collect(ctx, child, "$path/${child.name}", items)
        } else {
            // The length is read while collecting, but the stream is opened only when upload
            // reaches this item. A null from openInputStream becomes an IOException there.
            items.add(Item(path, doc.length()) { ctx.contentResolver.openInputStream(doc.uri) })
        }
    }

    private fun stopped() = cancelled || MessageUtils.isRelease

    private fun upload(items: List<Item>, cb: UploadCallback) {
        try {
            // The total is fixed before any packet is sent and is the divisor of the percentage
            // below.
            val total = items.sumOf { it.size }
            cb.onUploadCount(items.size)
            cb.onUploadStart(total)
            // The count and start callbacks have already fired. Returning here sends nothing and
            // calls neither finish nor fail.
            if (stopped()) return
            send(FilePackageType.FILES_INIT, FilePro.FilesInit.newBuilder().setTotalSize(total).build().toByteString())
            // One buffer is reused for every chunk; ByteString.copyFrom copies the filled part
            // before the next read overwrites it.
            val buffer = ByteArray(Constants.FILE_PACKAGE_LENGTH)
            val start = System.currentTimeMillis()
            var sent = 0L
            for (item in items) {
                if (stopped()) return
                send(FilePackageType.FILE_START, FilePro.FileHead.newBuilder().setFilePath(item.path).setFileSize(item.size).build().toByteString())
                (item.open() ?: throw IOException("cannot open ${item.path}")).use { input ->
                    while (true) {
                        // readChunk fills the whole buffer when it can, so every chunk but a
                        // file's last is full size. An empty file sends FILE_START then FILE_END
                        // with no progress packet.
                        val n = readChunk(input, buffer)
                        if (n <= 0) break
                        if (stopped()) return
                        send(FilePackageType.FILE_PROGRESS, FilePro.FileData.newBuilder().setData(ByteString.copyFrom(buffer, 0, n)).build().toByteString())
                        sent += n
                        // Clamped to 1 ms so the speed division cannot divide by zero right after
                        // the start.
                        val millis = (System.currentTimeMillis() - start).coerceAtLeast(1)
                        // For example, 10485760 bytes sent in 2000 ms gives 10485760 * 1000 / 2000
                        // = 5242880 bytes per second, divided by 1048576 that is 5 MB/s. Sending
                        // 50 of 200 bytes reports 25 percent.
                        cb.onUploadProgress((sent * 100 / total).toInt(), sent * 1000 / millis / (1024 * 1024))
                    }
                }
                send(FilePackageType.FILE_END, ByteString.EMPTY)
            }
            send(FilePackageType.FILES_DONE, ByteString.EMPTY)
            // Count is the number of items; the free space falls back to 0 when
            // MessageUtils.sdSize is null.
            cb.onUploadFinish(items.size.toLong(), MessageUtils.sdSize ?: 0)
        } catch (e: IOException) {
            e.printStackTrace()
            cb.onUploadFail()
        }
    }

    /** Fills buffer as far as the stream allows; returns the count read, 0 at its end. */
    private fun readChunk(input: InputStream, buffer: ByteArray): Int {
        var n = 0
        while (n < buffer.size) {
            // A single read may return fewer bytes than asked, so the loop keeps going until the
            // buffer is full or the stream returns -1.
            val r = input.read(buffer, n, buffer.size - n)
            if (r < 0) break
            n += r
        }
        return n
    }

    /** Frames one packet: length, content type, package type, NetMsg(REQ_DATA_FILE, body). */
    private fun send(type: FilePackageType, body: ByteString) {
        val msg = NetMsgPro.NetMsg.newBuilder().setReqDataType(ReqDataType.REQ_DATA_FILE.value).setData(body).build().toByteArray()
        // The length field counts SOCKET_PROTO_HEAD plus the NetMsg bytes, so a 100-byte NetMsg is
        // announced as SOCKET_PROTO_HEAD + 100. The content-type and package-type bytes follow the
        // length field.
        val packet = MessageUtils.intToBytes(Constants.SOCKET_PROTO_HEAD + msg.size) +
            byteArrayOf(NetMsgContentType.NETCONTENT_PROTO.value, type.value) + msg
        cm.sendBytes(packet)
    }
}
