/*
 * Watches a nullable device-status value and reacts only when it leaves WifiP2pDevice.CONNECTED.
 * WifiScanActivity delegates its connectStatus property to this class, so every assignment runs
 * afterChange. A drop from CONNECTED clears the activity's connected flag and marks
 * WifiP2pController disconnected. If the controller also reports no connection and the app's
 * current activity is a TransferActivity, that activity shows its disconnect error.
 */
package com.dalnonia.transfer.line.android.ui.send

import android.net.wifi.p2p.WifiP2pDevice
import com.dalnonia.transfer.line.TransferLineApp
import unnamed.AppLogger
import unnamed.WifiP2pController
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class ConnectStatusObserver(
    initialValue: Int?,
    private val activity: WifiScanActivity
) : ObservableProperty<Int?>(initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: Int?, newValue: Int?) {
        if (oldValue == WifiP2pDevice.CONNECTED && newValue != WifiP2pDevice.CONNECTED) {
            if (!WifiP2pController.getInstance().isConnected()) {
                if (TransferLineApp.getApp()!!.getCurrentActivity()!! is TransferActivity) {
                    (TransferLineApp.getApp()!!.getCurrentActivity() as TransferActivity).showDisconnectError()
                }
            }
            activity.connected = false
            AppLogger.logAsync("wifi send disconnect")
            WifiP2pController.getInstance().setConnected(false)
        }
    }
}
