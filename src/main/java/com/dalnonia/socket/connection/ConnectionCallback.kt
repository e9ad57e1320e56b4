package com.dalnonia.socket.connection

/**
 * After every connect attempt onFinished follows, coming after onError when it failed.
 */
interface ConnectionCallback {

    /**
     * close
     */
    fun onClosed()

    /**
     * connect finish
     */
    fun onFinished()

    /**
     * connect error
     */
    fun onError(msg: String)

}
