package com.dalnonia.socket.connection

/**
 * Declares no members.
 */
internal interface MsgCallback {
}
