package com.dalnonia.socket.value

/**
 * NetMsg.reqDataType of a file transfer message.
 */
enum class ReqDataType(val value: Int) {
    REQ_DATA_FILE(1)
}
