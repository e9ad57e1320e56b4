package com.dalnonia.socket.value

/**
 * Package type byte of a control packet.
 */
enum class NetMsgPackageType(val value: Byte) {
    NETPACKAGE_ALL(0)
}
