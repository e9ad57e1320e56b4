package unnamed

/**
 * USB connection events from UsbConnector; called on any thread.
 */
interface ConnectStateListener {
    fun onAttached()
    fun onDetached(name: String)
    fun onConnectRequested()
    fun onDeviceChanged(oldUuid: String, uuid: String, installed: Boolean)
    fun onConnectSuccess(uuid: String, installed: Boolean)
    fun onConnectFailed()
    fun onConnectRefused()
}
