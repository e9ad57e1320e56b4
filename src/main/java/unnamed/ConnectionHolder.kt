package unnamed

import android.content.Context
import com.dalnonia.socket.connection.IConnectionManager

/**
 * Keeps the socket connection of the current Wi-Fi Direct session and this device's last P2P
 * status (-1 = none reported, 0 = WifiP2pDevice.CONNECTED).
 */
object ConnectionHolder {
    @get:JvmName("instanceRef")
    val instance get() = this

    fun getInstance() = this

    @Volatile
    private var manager: IConnectionManager? = null
    @Volatile
    private var status = -1

    val connectionManager: IConnectionManager?
        get() = manager

    fun setConnectionManager(cm: IConnectionManager?) {
        manager = cm
    }

    fun startSession(cm: IConnectionManager?) = setConnectionManager(cm)

    fun reportDeviceStatus(ctx: Context, deviceStatus: Int?) {
        status = deviceStatus ?: -1
    }

    fun state(ctx: Context?): Int = status
}

typealias WifiConnector = ConnectionHolder
typealias NetworkHelper = ConnectionHolder
typealias PeerSession = ConnectionHolder
