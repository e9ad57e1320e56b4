package com.dalnonia.socket.value

/**
 * Package type byte of a file packet, in the order they are sent.
 */
enum class FilePackageType(val value: Byte) {
    FILES_INIT(1),
    FILE_START(2),
    FILE_PROGRESS(3),
    FILE_END(4),
    FILES_DONE(5)
}
