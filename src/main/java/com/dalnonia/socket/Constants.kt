package com.dalnonia.socket

import android.os.Environment

/**
 * SDCARD_PATH is read once, the first time this object is touched.
 */
internal object Constants {

    /**
     * socket port
     */
    const val SOCKET_PORT = 51212

    /**
     * socket connect overtime
     */
    const val SOCKET_CONNECT_TIMEOUT = 20000

    /**
     * max pkg length
     */
    const val MAX_WRITE = 1024 * 16
    /**
     * Upper bounds, in bytes, for a single write or read.
     */
    const val MAX_READ = 1024 * 16

    /**
     * proto header length
     */
    const val SOCKET_PROTO_HEAD = 6

    /**
     * sd card path
     */
    private val SDCARD_PATH = Environment.getExternalStorageDirectory().absolutePath
    val sdcardPath: String
        get() = SDCARD_PATH

    /**
     * task queue length
     */
    const val TASK_QUEUE_SIZE = 100

    /**
     * file package length
     */
    const val FILE_PACKAGE_LENGTH = 1024 * 128

    /**
     * string line package name
     */
    const val LINE_PKG = "jp.naver.line.android"

    /**
     * heart detect time
     */
    const val HEART_DETECT_MILLIS: Long = 3000
    /**
     * Heartbeat is sent every 5 s; the detect check runs every 3 s.
     */
    const val HEART_BEAT_MILLIS: Long = 5000

}
