/*
 * Opens a socket link to the other device in a Wi-Fi Direct group and keeps the one current
 * connection manager so it can be closed later. The group owner takes the server role and the
 * other side the client role. Both sides aim at the group owner's address on the fixed
 * SOCKET_PORT.
 */
package com.dalnonia.transfer.line.android.vm

import android.app.Application
import android.net.wifi.p2p.WifiP2pInfo
import androidx.lifecycle.AndroidViewModel
import com.dalnonia.socket.Constants
import com.dalnonia.socket.bean.SocketAddress
import com.dalnonia.socket.connection.ClientConnection
import com.dalnonia.socket.connection.IConnectionManager
import com.dalnonia.socket.connection.ServerConnection
import com.dalnonia.socket.download.FileDownloader
import unnamed.AppLogger

class ConnectVM(application: Application) : AndroidViewModel(application) {
    private var connectionManager: IConnectionManager? = null
    fun connect(info: WifiP2pInfo, fileDownloader: FileDownloader?): IConnectionManager? {
        if (connectionManager != null) {
            // Only the old manager's heartbeat detection is stopped before the field is replaced.
            // Its socket is not closed here.
            connectionManager!!.heartbeatManager?.stopDetect()
        }
        // Both roles get the same owner address, so each end agrees on one endpoint without
        // exchanging addresses.
        connectionManager =
            if (info.isGroupOwner) ServerConnection() else ClientConnection()
        connectionManager?.connect(SocketAddress(info.groupOwnerAddress.hostAddress, Constants.SOCKET_PORT), fileDownloader)
        AppLogger.logAsync("socket connect")
        return connectionManager
    }

    fun disconnect() {
        if (connectionManager != null) {
            // Does nothing if connect has never run. The manager stays in the field after closing.
            connectionManager!!.close(false)
        }
    }
}
