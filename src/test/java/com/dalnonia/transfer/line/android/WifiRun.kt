package com.dalnonia.transfer.line.android

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pDeviceList
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.os.Bundle
import android.os.Environment
import com.dalnonia.transfer.line.HomeRun
import android.view.View
import com.dalnonia.socket.connection.IConnectionManager
import com.dalnonia.socket.utils.MessageUtils
import com.dalnonia.stubs.DirDocumentsProvider
import com.dalnonia.transfer.line.android.ui.receive.WifiReceiveActivity
import com.dalnonia.transfer.line.android.ui.send.WifiScanActivity
import java.io.File
import java.net.InetAddress
import kotlin.random.Random
import org.junit.After
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowStatFs
import unnamed.ConnectionHolder
import unnamed.UriStore

/**
 * Plays the system's part for the Wi-Fi transfer tests (storage, folder grants, P2P broadcasts)
 * and runs both phones' screens in one process: the sender's tree under s/, the receiver's under r/.
 */
abstract class WifiRun {
    @get:Rule
    val tmp = TemporaryFolder()
    private val screens = ArrayList<ActivityController<*>>()
    var receiverLink: IConnectionManager? = null
    val app get() = RuntimeEnvironment.getApplication()
    val chats get() = File(tmp.root, "s/$LINE/files/chats")

    /** Provider over the temp folder, [freeBlocks] free 4 KiB blocks, Wi-Fi permissions held. */
    fun setUp(freeBlocks: Int) {
        DirDocumentsProvider.register(tmp.root)
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), freeBlocks, freeBlocks, freeBlocks)
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.NEARBY_WIFI_DEVICES
        )
    }

    fun put(rel: String, size: Int) = File(chats, rel).apply { parentFile!!.mkdirs(); writeBytes(Random.nextBytes(size)) }

    fun <T : Activity> start(c: Class<T>): T = Robolectric.buildActivity(c).setup().also { screens.add(it) }.get()

    /** Closes both sides as leaving their screens does, freeing the port for the next test. */
    @After
    fun leave() {
        screens.forEach { it.pause().stop().destroy() }
        Thread.sleep(1500)
    }

    /** The user's folder grant: [dir] below the temp folder becomes "wifiData". */
    fun grant(dir: String) = UriStore.write(app, DirDocumentsProvider.treeUri(dir), "wifiData")

    /** Receiver connected as group owner, sender as client, an ACK exchanged; the receiver screen. */
    fun connectBoth(): WifiReceiveActivity {
        File(tmp.root, "r/$LINE/files").mkdirs()
        grant("r/$LINE")
        val receiver = start(WifiReceiveActivity::class.java)
        play(receiver, thisDevice(WifiP2pDevice.CONNECTED))
        play(receiver, connection(true, owner = true))
        receiverLink = ConnectionHolder.connectionManager
        grant("s/$LINE")
        val scan = start(WifiScanActivity::class.java)
        play(scan, connection(true, owner = false))
        play(scan, thisDevice(WifiP2pDevice.CONNECTED))
        HomeRun.await { MessageUtils.sdSize != null }
        return receiver
    }

    fun shown(a: Activity, id: Int) = a.findViewById<View>(id)?.visibility == View.VISIBLE

    fun device(status: Int) = WifiP2pDevice().apply { deviceName = "Pixel"; deviceAddress = "02:00:00:00:00:01"; this.status = status }

    fun thisDevice(status: Int) = Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
        .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, device(status))

    fun peers(vararg d: WifiP2pDevice) = Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
        .putExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST, WifiP2pDeviceList(ArrayList(d.toList())))

    /** A group on 127.0.0.1 ([formed]), this device its owner or not. */
    fun connection(formed: Boolean, owner: Boolean) = Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
        .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, WifiP2pInfo().apply {
            groupFormed = formed
            isGroupOwner = owner
            groupOwnerAddress = InetAddress.getByName("127.0.0.1")
        })

    /** Delivers [intent] to the receivers [activity] registered, as that phone's system would. */
    fun play(activity: Activity, intent: Intent) {
        shadowOf(app).registeredReceivers
            .filter { it.broadcastReceiver.javaClass.enclosingClass == activity.javaClass && it.intentFilter.hasAction(intent.action) }
            .forEach { it.broadcastReceiver.onReceive(activity, intent) }
        HomeRun.idle()
    }

    open class EmptyCallbacks : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(a: Activity, b: Bundle?) {}
        override fun onActivityStarted(a: Activity) {}
        override fun onActivityResumed(a: Activity) {}
        override fun onActivityPaused(a: Activity) {}
        override fun onActivityStopped(a: Activity) {}
        override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
        override fun onActivityDestroyed(a: Activity) {}
    }

    companion object {
        const val LINE = "Android/data/jp.naver.line.android"
    }
}
