package com.dalnonia.transfer.line.android

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pDeviceList
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.os.Environment
import android.os.Looper
import com.dalnonia.stubs.DirDocumentsProvider
import java.io.File
import java.net.InetAddress
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import unnamed.UriStore

/** Plays the system's part for the Wi-Fi transfer tests: storage, grants and P2P broadcasts. */
object WifiRun {
    const val LINE = "Android/data/jp.naver.line.android"
    val app get() = RuntimeEnvironment.getApplication()

    /** Provider over [base], free space of [freeBlocks] 4 KiB blocks, Wi-Fi permissions held. */
    fun setUp(base: File, freeBlocks: Int) {
        org.robolectric.shadows.ShadowLog.stream = System.out
        DirDocumentsProvider.register(base)
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), freeBlocks, freeBlocks, freeBlocks)
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.NEARBY_WIFI_DEVICES
        )
    }

    /** The user's folder grant: [dir] below the provider's base becomes "wifiData". */
    fun grant(dir: String) = UriStore.write(app, DirDocumentsProvider.treeUri(dir), "wifiData")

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

    /** Delivers [intent] to the receivers [activity] registered, as that device's system would. */
    fun play(activity: Activity, intent: Intent) {
        shadowOf(app).registeredReceivers
            .filter { it.broadcastReceiver.javaClass.enclosingClass == activity.javaClass && it.intentFilter.hasAction(intent.action) }
            .forEach { it.broadcastReceiver.onReceive(activity, intent) }
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper until [done] holds or [ms] pass; returns [done]'s last answer. */
    fun waitFor(ms: Long = 20000, done: () -> Boolean): Boolean {
        val end = System.nanoTime() + ms * 1_000_000
        while (System.nanoTime() < end) {
            idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return done()
    }

    fun screenshot(activity: Activity, name: String) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screens").mkdirs()
        File("target/screens/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
