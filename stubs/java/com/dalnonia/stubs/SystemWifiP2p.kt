// Stands for the system's Wi-Fi Direct service: it accepts discovery requests (the peers then
// arrive as the broadcasts a run plays) and closes channels. Tests register it with @Config(shadows).
package com.dalnonia.stubs

import android.net.wifi.p2p.WifiP2pManager
import android.os.Handler
import android.os.Looper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWifiP2pManager

@Implements(WifiP2pManager::class)
class SystemWifiP2p : ShadowWifiP2pManager() {

    @Implementation
    protected fun discoverPeers(c: WifiP2pManager.Channel?, l: WifiP2pManager.ActionListener?) = accept(l)

    @Implementation
    protected fun stopPeerDiscovery(c: WifiP2pManager.Channel?, l: WifiP2pManager.ActionListener?) = accept(l)

    private fun accept(l: WifiP2pManager.ActionListener?) {
        Handler(Looper.getMainLooper()).post { l?.onSuccess() }
    }

    @Implements(WifiP2pManager.Channel::class)
    class SystemChannel {
        @Implementation
        protected fun close() {
        }
    }
}
