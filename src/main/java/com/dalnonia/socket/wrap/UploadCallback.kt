package com.dalnonia.socket.wrap

/**
 * Events of one FileWrapper upload, called on the uploading thread.
 */
interface UploadCallback {
    fun onUploadCount(count: Int)

    fun onUploadStart(totalSize: Long)

    fun onUploadProgress(progressInPercentage: Int, speedInMBps: Long)

    /**
     * currentFreeSpace is the receiver's last reported free space, 0 when none came.
     */
    fun onUploadFinish(count: Long, currentFreeSpace: Long)

    fun onUploadFail()
}
