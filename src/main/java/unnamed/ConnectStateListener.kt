package unnamed

/**
 * USB connection events from UsbConnector; called on any thread.
 */
interface ConnectStateListener {
    fun onAttached()
    fun onDetached(name: String)
    fun onConnectRequested()
    fun onDeviceChanged(uuid1: String, uuid2: String, isConnected: Boolean)
    fun onConnectSuccess(uuid: String, isConnected: Boolean)
    fun onConnectFailed()
    fun onConnectRefused()
}
