package unnamed

/**
 * Results of the sending screen's fragments, handled by TransferActivity.
 */
interface TransferCallback {
    fun onRetry()
    fun onNoPermission()
    fun onError(errorCode: Int, freeSpace: Long?)
    fun onSuccess()
}
