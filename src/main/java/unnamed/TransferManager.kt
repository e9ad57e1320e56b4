package unnamed

/**
 * State of one transfer to the iPhone: backupSign is the connected iPhone's UDID.
 */
object TransferManager {
    var backupSign: String? = null

    @JvmStatic
    fun getInstance() = this

    fun reset() {
        backupSign = null
    }
}
