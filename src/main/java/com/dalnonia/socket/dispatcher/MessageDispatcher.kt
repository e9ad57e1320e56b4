/*
 * Decodes framed packets from the connection and routes them by content type. Every packet first
 * refreshes the heartbeat active time. Protobuf packets are acknowledged and, when they carry file
 * data, drive the downloader in order: init, then start, data and end for each file, then done.
 * Heartbeat sending is stopped at FILES_INIT and restarted at FILES_DONE. Keep-alive and ack
 * packets only update the stored free size. Until setDownloader supplies a downloader, file
 * packets are parsed and then dropped.
 */
package com.dalnonia.socket.dispatcher

import com.dalnonia.socket.Constants
import com.dalnonia.socket.FilePro
import com.dalnonia.socket.NetMsgPro
import com.dalnonia.socket.connection.IConnectionManager
import com.dalnonia.socket.connection.MsgCallback
import com.dalnonia.socket.download.FileDownloader
import com.dalnonia.socket.utils.MessageUtils
import com.dalnonia.socket.value.FilePackageType
import com.dalnonia.socket.value.NetMsgContentType
import com.dalnonia.socket.value.ReqDataType
import com.google.protobuf.InvalidProtocolBufferException
import unnamed.LogUtils

class MessageDispatcher(private val connectionManager: IConnectionManager) {

    /**
     * Null until setDownloader is called; while null, each downloader call below is skipped
     * through the safe-call operator.
     */
    private var downloader: FileDownloader? = null
    private var msgCallback: MsgCallback? = null

    // Package layout: 4-byte length, content type byte, package type byte, payload.
    @Throws(InvalidProtocolBufferException::class)
    fun dispatch(pkg: ByteArray) {
        // Runs before any parsing, so even a packet that later fails to decode counts as activity
        // for the detector; throws if the connection manager has no heartbeat manager.
        connectionManager.heartbeatManager!!.updateActiveTime(System.currentTimeMillis())

        // The length counts the header as well, so the payload is pkLength minus SOCKET_PROTO_HEAD
        // bytes, starting right after the header.
        val pkLength = MessageUtils.readInt32(MessageUtils.copyRange(pkg, 0, 4), 0)
        LogUtils.log("receive pkLength:${pkLength}")
        val netContentType = MessageUtils.copyRange(pkg, 4, 1)[0]
        val pkType = MessageUtils.copyRange(pkg, 5, 1)[0]
        val content = MessageUtils.copyRange(pkg, Constants.SOCKET_PROTO_HEAD, pkLength - Constants.SOCKET_PROTO_HEAD)

        if (netContentType == NetMsgContentType.NETCONTENT_PROTO.value) {
            // The ack is sent before parsing, so the sender is acknowledged even when the message
            // turns out to be malformed.
            connectionManager.sendBytes(MessageUtils.ackData)
            try {
                val msg = NetMsgPro.NetMsg.parseFrom(content)
                val reqDataType = msg.reqDataType
                val info = msg.data
                // Only file requests are handled; any other request type, or any unknown package
                // type, is acknowledged and otherwise ignored.
                if (reqDataType == ReqDataType.REQ_DATA_FILE.value) {
                    if (pkType == FilePackageType.FILES_INIT.value) {
                        connectionManager.heartbeatManager!!.stopHeartbeat()
                        val init = FilePro.FilesInit.parseFrom(info)
                        downloader?.initAll(init)
                    } else if (pkType == FilePackageType.FILE_START.value) {
                        val fileHead = FilePro.FileHead.parseFrom(info)
                        downloader?.startFile(fileHead)
                    } else if (pkType == FilePackageType.FILE_PROGRESS.value) {
                        val fileData = FilePro.FileData.parseFrom(info)
                        downloader?.writeData(fileData)
                    } else if (pkType == FilePackageType.FILE_END.value) {
                        downloader?.closeFile()
                    } else if (pkType == FilePackageType.FILES_DONE.value) {
                        downloader?.finishAll()
                        connectionManager.heartbeatManager!!.startHeartbeat()
                    }
                }
            } catch (e: InvalidProtocolBufferException) {
                // Decode errors inside a proto packet are logged and swallowed, so one bad packet
                // does not end dispatching.
                e.printStackTrace()
            }
        } else if (netContentType == NetMsgContentType.NETCONTENT_ALIVE.value) {
            // This parse is outside the try block, so a malformed keep-alive or ack payload throws
            // InvalidProtocolBufferException to the caller.
            MessageUtils.updateFreeSize(NetMsgPro.SDFreeSize.parseFrom(content).freeSize)
            connectionManager.sendBytes(MessageUtils.ackData)
        } else if (netContentType == NetMsgContentType.NETCONTENT_ACK.value) {
            // Ack packets are not answered with another ack.
            MessageUtils.updateFreeSize(NetMsgPro.SDFreeSize.parseFrom(content).freeSize)
        }
    }

    fun setDownloader(downloader: FileDownloader?) {
        this.downloader = downloader
    }

}
