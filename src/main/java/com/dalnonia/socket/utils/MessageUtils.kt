/*
 * Builds the wire packets and converts between ints and bytes for the socket layer. A packet is a
 * four-byte big-endian length, one content-type byte, one package-type byte and a protobuf payload
 * carrying the storage free size. The reader parses the same length prefix with copyRange and
 * readInt32.
 */
package com.dalnonia.socket.utils

import com.dalnonia.socket.Constants
import com.dalnonia.socket.NetMsgPro
import com.dalnonia.socket.value.NetMsgContentType
import com.dalnonia.socket.value.NetMsgPackageType
import unnamed.SdCardInfo
import java.io.ByteArrayOutputStream

object MessageUtils {
    /**
     * Both are built once when the object first loads, so they carry the free size measured at
     * that time.
     */
    val heartData: ByteArray
    val ackData: ByteArray
    var isRelease = false
    var sdSize: Long? = null

    init {
        heartData = buildControlPacket(NetMsgContentType.NETCONTENT_ALIVE)
        ackData = buildControlPacket(NetMsgContentType.NETCONTENT_ACK)
    }

    fun buildControlPacket(cmd: NetMsgContentType): ByteArray {
        val freeSpace = NetMsgPro.SDFreeSize.newBuilder()
        freeSpace.setFreeSize(SdCardInfo.instance.freeSize())
        val freeSpaceBytes = freeSpace.build().toByteArray()
        // The prefix counts the header as well as the payload.
        val head = intToBytes(Constants.SOCKET_PROTO_HEAD + freeSpaceBytes.size)
        val msgCMDBytes = byteArrayOf(cmd.value)
        val msgPkgBytes =
            byteArrayOf(NetMsgPackageType.NETPACKAGE_ALL.value)
        val packet = ByteArrayOutputStream(Constants.SOCKET_PROTO_HEAD)
        packet.write(head, 0, head.size)
        packet.write(msgCMDBytes, 0, msgCMDBytes.size)
        packet.write(msgPkgBytes, 0, msgPkgBytes.size)
        packet.write(freeSpaceBytes, 0, freeSpaceBytes.size)
        return packet.toByteArray()
    }

    fun updateFreeSize(freeSize: Long) { sdSize = freeSize }

    /**
     * Throws when start plus count runs past the end of src.
     */
    fun copyRange(src: ByteArray, start: Int, count: Int): ByteArray {
        val dst = ByteArray(count)
        System.arraycopy(src, start, dst, 0, count)
        return dst
    }

    @JvmStatic
    fun intToBytes(value: Int): ByteArray {
        val res = ByteArray(4) // 一个整型4个字节
        res[0] = (value shr 24 and 0xff).toByte() // 最高位
        res[1] = (value shr 16 and 0xff).toByte() // 次高位
        res[2] = (value shr 8 and 0xff).toByte() // 次低位
        res[3] = (value and 0xff).toByte() // 最低位
        return res
    }

    /**
     * Inverse of intToBytes: the bytes 0, 0, 1, 44 give 300, and a set top bit in the first byte
     * makes the result negative.
     */
    fun readInt32(src: ByteArray, index: Int): Int {
        var res: Int
        res = src[index + 3].toInt() and 0xff
        res = res or (src[index + 2].toInt() and 0xff shl 8)
        res = res or (src[index + 1].toInt() and 0xff shl 16)
        res = res or (src[index].toInt() and 0xff shl 24)
        return res
    }


}
