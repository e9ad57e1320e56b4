/*
 * Holds one WifiP2pManager and its channel for the whole process, with init supplying the context
 * and the manager. init has to run first. Until then manager is null, and discoverPeers, connect
 * and initialize do nothing, because every call goes through the null-safe manager. discoverPeers
 * and connect open the channel on first use through channel(). release closes the channel, so the
 * next of these calls starts over with a fresh one.
 */
package unnamed

import android.annotation.SuppressLint
import android.content.Context
import android.net.wifi.WpsInfo
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pManager
import android.os.Looper

/**
 * The one Wi-Fi Direct wrapper: discovery and push-button connect on a lazily created channel.
 * The connected flag is written only by setConnected.
 */
@SuppressLint("MissingPermission")
object WifiP2pController {
    @get:JvmName("instanceRef")
    val instance get() = this

    fun getInstance() = this

    private var context: Context? = null
    private var manager: WifiP2pManager? = null
    private var channel: WifiP2pManager.Channel? = null
    @Volatile
    private var connected = false

    fun init(ctx: Context) {
        // Only the application context is kept, so an activity passed in is not held by this
        // process-wide object.
        context = ctx.applicationContext
        manager = ctx.getSystemService(Context.WIFI_P2P_SERVICE) as WifiP2pManager?
    }

    fun initialize() {
        channel()
    }

    @Synchronized
    private fun channel(): WifiP2pManager.Channel? {
        // With the main looper, the channel's callbacks arrive on the main thread.
        if (channel == null) channel = manager?.initialize(context, Looper.getMainLooper(), null)
        return channel
    }

    fun discoverPeers(l: WifiP2pManager.ActionListener?) {
        channel()?.let { manager?.discoverPeers(it, l) }
    }

    fun connect(device: WifiP2pDevice, l: WifiP2pManager.ActionListener?) {
        val config = WifiP2pConfig().apply {
            deviceAddress = device.deviceAddress
            // Push-button setup, so no PIN is exchanged.
            wps.setup = WpsInfo.PBC
        }
        channel()?.let { manager?.connect(it, config, l) }
    }

    /**
     * Stops discovery, leaves the group and closes the channel; the next call opens a new one.
     */
    @Synchronized
    fun release() {
        channel?.let {
            manager?.stopPeerDiscovery(it, null)
            manager?.removeGroup(it, null)
            it.close()
        }
        channel = null
    }

    fun isConnected() = connected

    fun setConnected(connected: Boolean) {
        this.connected = connected
    }
}

typealias WifiDirectManager = WifiP2pController
typealias WifiP2pHelper = WifiP2pController
