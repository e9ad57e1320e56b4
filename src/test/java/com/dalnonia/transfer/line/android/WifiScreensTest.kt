/*
 * Taps through the sender's and the receiver's screens, one activity at a time, from the type
 * choice to the transfer or waiting screen. Each started intent is read back from the shadow, and
 * its activity is built with WifiRun.start, so the screens never run inside a real task. The
 * system's parts are played by hand: the folder picker's result, the Wi-Fi and location switches,
 * P2P broadcasts through play, and an owned subscription through PlayBillingStore, which is reset
 * after each test.
 */
package com.dalnonia.transfer.line.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.net.wifi.p2p.WifiP2pDevice
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.dalnonia.base.dialog.BaseDialog
import com.dalnonia.stubs.DirDocumentsProvider
import com.dalnonia.stubs.PlayBillingStore
import com.dalnonia.transfer.line.HomeRun
import com.dalnonia.transfer.line.R
import com.dalnonia.transfer.line.android.adapter.AttachAnimationListener
import com.dalnonia.transfer.line.android.ui.WifiGuideActivity
import com.dalnonia.transfer.line.android.ui.WifiTypeActivity
import com.dalnonia.transfer.line.android.ui.receive.HasLoginActivity
import com.dalnonia.transfer.line.android.ui.receive.WifiReceiveActivity
import com.dalnonia.transfer.line.android.ui.send.BackupGuideActivity
import com.dalnonia.transfer.line.android.ui.send.TransferActivity
import com.dalnonia.transfer.line.android.ui.send.WifiScanActivity
import com.dalnonia.stubs.SystemWifiP2p
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import unnamed.UriStore

/** The sender's and the receiver's way to their transfer screen, tapped through. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [SystemWifiP2p::class, SystemWifiP2p.SystemChannel::class])
class WifiScreensTest : WifiRun() {

    @After
    fun unpaid() {
        // Purchases recorded by PlayBillingStore.own are cleared, so the next test starts unpaid.
        PlayBillingStore.reset()
    }

    /**
     * Idles after the click so that work the click posted to the main looper has run before the
     * next assertion.
     */
    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick().also { HomeRun.idle() }

    /** Starts the screen [from] opened last, checking it is a [c]. */
    private fun <T : Activity> next(from: Activity, c: Class<T>): T {
        // nextStartedActivity also removes the intent from the shadow's queue, so each started
        // screen is checked once.
        assertEquals(c.name, shadowOf(from).nextStartedActivity.component!!.className)
        return start(c)
    }

    /** Agrees in the folder dialog and picks [dir] in the system's folder picker. */
    private fun grantThroughPicker(a: FragmentActivity, dir: String) {
        // The last BaseDialog is the one the preceding click opened.
        a.supportFragmentManager.fragments.filterIsInstance<BaseDialog>().last().view!!.findViewById<View>(R.id.permission_agree_btn).performClick()
        HomeRun.idle()
        val picker = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        // Answers the picker as the system would, with the tree URI of dir.
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(DirDocumentsProvider.treeUri(dir)))
        HomeRun.idle()
        assertEquals(DirDocumentsProvider.treeUri(dir).toString(), UriStore.read(a, "wifiData"))
    }

    /** Wi-Fi on or off; location always on. */
    private fun radios(wifi: Boolean) {
        (app.getSystemService(Context.WIFI_SERVICE) as WifiManager).isWifiEnabled = wifi
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    @Test
    fun senderGrantsTheFolderFindsThePeerAndStartsTheTransfer() {
        // 2^20 free blocks of 4 KiB make 4 GiB, so free space never limits this run.
        setUp(1 shl 20)
        val type = start(WifiTypeActivity::class.java)
        click(type, R.id.send)
        val backup = next(type, BackupGuideActivity::class.java)
        click(backup, R.id.backup_guide_next_btn)
        grantThroughPicker(backup, "s/$LINE")
        val guide = next(backup, WifiGuideActivity::class.java)
        radios(wifi = false)
        click(guide, R.id.btn_start_wifi_connect)
        // With Wi-Fi off, the button answers with the wifi_disable toast.
        assertEquals(guide.getString(R.string.wifi_disable), ShadowToast.getTextOfLatestToast())
        radios(wifi = true)
        click(guide, R.id.btn_start_wifi_connect)
        val scan = next(guide, WifiScanActivity::class.java)

        play(scan, peers(device(WifiP2pDevice.AVAILABLE)))
        val list = scan.findViewById<RecyclerView>(R.id.rv_scan_device)
        // Measuring and laying out by hand makes the RecyclerView create and bind its rows, so
        // getChildAt(0) returns a row.
        list.measure(0, 0); list.layout(0, 0, 320, 400)
        val row = list.getChildAt(0)
        // AVAILABLE is status 3, whose label is "Available".
        assertEquals("Available", row.findViewById<TextView>(R.id.tv_device_status).text)
        // Next stays disabled while no peer is connected.
        assertTrue(!scan.findViewById<View>(R.id.btn_connect_next).isEnabled)
        row.performClick()
        // Tapping the row asks to connect, and the system's answer is played as a peer list with
        // the device now CONNECTED.
        play(scan, peers(device(WifiP2pDevice.CONNECTED)))
        list.measure(0, 0); list.layout(0, 0, 320, 400)
        // However often the list is refreshed, a row keeps one spinner listener.
        val listeners = ReflectionHelpers.getField<List<*>>(ReflectionHelpers.getField(list.getChildAt(0), "mListenerInfo"), "mOnAttachStateChangeListeners")
        assertEquals(1, listeners.count { it is AttachAnimationListener })
        list.requestLayout()
        play(scan, thisDevice(WifiP2pDevice.CONNECTED))
        HomeRun.screenshot(scan, "wifi_send_scan")
        PlayBillingStore.own("com_dalnonia_transfer_line_subscribe_year_2022_04_01_id")
        // Next is pressed with a subscription owned and opens TransferActivity.
        click(scan, R.id.btn_connect_next)
        assertEquals(TransferActivity::class.java.name, shadowOf(scan).nextStartedActivity.component!!.className)
    }

    @Test
    fun receiverWithTheChatAppGrantsTheFolderAndWaitsForTheSender() {
        setUp(1 shl 20)
        radios(wifi = true)
        // Installs the package whose data folder these tests use, before the guide screen is
        // reached.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "jp.naver.line.android" })
        val type = start(WifiTypeActivity::class.java)
        click(type, R.id.receive)
        val guide = next(type, WifiGuideActivity::class.java)
        click(guide, R.id.btn_start_wifi_connect)
        val login = next(guide, HasLoginActivity::class.java)
        click(login, R.id.btn_has_login)
        grantThroughPicker(login, "r/$LINE")
        val receive = next(login, WifiReceiveActivity::class.java)
        // The device itself reported as AVAILABLE, not yet connected, leaves the connect view
        // showing.
        play(receive, thisDevice(WifiP2pDevice.AVAILABLE))
        assertTrue(shown(receive, R.id.receive_connect_view))
        HomeRun.screenshot(receive, "wifi_receive_connect")
    }
}
