package com.dalnonia.transfer.line.android

import android.net.wifi.p2p.WifiP2pDevice
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.dalnonia.socket.connection.IConnectionManager
import com.dalnonia.stubs.SystemWifiP2p
import com.dalnonia.socket.utils.MessageUtils
import com.dalnonia.transfer.line.R
import com.dalnonia.transfer.line.android.WifiRun.LINE
import com.dalnonia.transfer.line.android.WifiRun.connection
import com.dalnonia.transfer.line.android.WifiRun.play
import com.dalnonia.transfer.line.android.WifiRun.thisDevice
import com.dalnonia.transfer.line.android.WifiRun.waitFor
import com.dalnonia.transfer.line.android.ui.receive.WifiReceiveActivity
import com.dalnonia.transfer.line.android.ui.send.SuccessFragment
import com.dalnonia.transfer.line.android.ui.send.TransferActivity
import com.dalnonia.transfer.line.android.ui.send.WifiScanActivity
import java.io.File
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import unnamed.ConnectionHolder

/** One sender and one receiver in the same run over 127.0.0.1:51212. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [SystemWifiP2p::class, SystemWifiP2p.SystemChannel::class])
class WifiTransferTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val screens = ArrayList<ActivityController<*>>()

    private fun <T : android.app.Activity> start(c: Class<T>): T = Robolectric.buildActivity(c).setup().also { screens.add(it) }.get()

    /** Closes both sides as leaving their screens does, freeing the port for the next test. */
    @After
    fun leave() {
        screens.forEach { it.pause().stop().destroy() }
        Thread.sleep(1500)
    }

    private var receiverLink: IConnectionManager? = null

    private val chats get() = File(tmp.root, "s/$LINE/files/chats")

    private fun put(rel: String, size: Int) = File(chats, rel).apply { parentFile!!.mkdirs(); writeBytes(Random.nextBytes(size)) }

    /** Receiver connected as group owner, sender as client; returns the receiver screen. */
    private fun connectBoth(): WifiReceiveActivity {
        File(tmp.root, "r/$LINE/files").mkdirs()
        WifiRun.grant("r/$LINE")
        val receiver = start(WifiReceiveActivity::class.java)
        play(receiver, thisDevice(WifiP2pDevice.CONNECTED))
        play(receiver, connection(true, owner = true))
        receiverLink = ConnectionHolder.connectionManager
        WifiRun.grant("s/$LINE")
        val scan = start(WifiScanActivity::class.java)
        play(scan, connection(true, owner = false))
        play(scan, thisDevice(WifiP2pDevice.CONNECTED))
        assertTrue("no ACK with free size", waitFor { MessageUtils.sdSize != null })
        return receiver
    }

    private fun shown(a: android.app.Activity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun everyChatFileArrivesByteIdentical() {
        WifiRun.setUp(tmp.root, 1 shl 20)
        val sent = listOf(put("u1/c1/a.txt", 1000), put("u1/c1/photo.jpg", 300 * 1024), put("u2/c2/voice.m4a", 5000))
        val receiver = connectBoth()
        val transfer = start(TransferActivity::class.java)
        val bar = transfer.findViewById<ProgressBar>(R.id.transfer_ios_pb)
        WifiRun.screenshot(transfer, "wifi_send_progress")

        waitFor(5000) { false }
        println("DBG fragments=" + transfer.supportFragmentManager.fragments + " sd=" + MessageUtils.sdSize + " rel=" + MessageUtils.isRelease + " cm=" + ConnectionHolder.connectionManager)
        println("DBG log=" + File(unnamed.AppPaths.logDir(), "log.txt").let { if (it.exists()) it.readText() else "none" })
        println("DBG wifiData=" + unnamed.UriStore.read(transfer, "wifiData"))
        val root = androidx.documentfile.provider.DocumentFile.fromTreeUri(transfer, android.net.Uri.parse(unnamed.UriStore.read(transfer, "wifiData")))
        println("DBG files=" + root?.findFile("files") + " list=" + root?.listFiles()?.map { it.name } + " exists=" + root?.exists() + " canWrite=" + root?.canWrite())
        assertTrue(waitFor { shown(receiver, R.id.receive_succeed) })
        assertTrue(waitFor { transfer.supportFragmentManager.fragments.any { it is SuccessFragment } })
        assertEquals(100, bar.progress)
        for (f in sent) {
            val got = File(tmp.root, "r/$LINE/files/chats/" + f.relativeTo(chats).path)
            assertArrayEquals(f.path, f.readBytes(), got.readBytes())
        }
        WifiRun.screenshot(transfer, "wifi_send_success")
        WifiRun.screenshot(receiver, "wifi_receive_success")
    }

    @Test
    fun senderLinkDropMidTransferShowsReceiverError() {
        WifiRun.setUp(tmp.root, 1 shl 20)
        put("u1/c1/a.txt", 1000)
        // A file whose read stalls until the test opens it: the transfer stops there.
        val pipe = File(chats, "u2/c2/stall").apply { parentFile!!.mkdirs() }
        assertEquals(0, ProcessBuilder("mkfifo", pipe.path).start().waitFor())
        val receiver = connectBoth()
        start(TransferActivity::class.java)
        assertTrue(waitFor { shown(receiver, R.id.receive_transferring) })

        ConnectionHolder.connectionManager!!.close(false)
        // What the receiver's heartbeat detection does after 60 s without data.
        receiverLink!!.interruptConnect()
        assertTrue(waitFor { shown(receiver, R.id.receive_error) })
        java.io.RandomAccessFile(pipe, "rw").close()
        WifiRun.screenshot(receiver, "wifi_receive_error")
    }
}
