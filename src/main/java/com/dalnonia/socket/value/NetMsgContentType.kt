package com.dalnonia.socket.value

/**
 * Content type byte of a framed packet: a protobuf message, a heartbeat or an acknowledgement.
 */
enum class NetMsgContentType(val value: Byte) {
    NETCONTENT_PROTO(1),
    NETCONTENT_ALIVE(2),
    NETCONTENT_ACK(3)
}
