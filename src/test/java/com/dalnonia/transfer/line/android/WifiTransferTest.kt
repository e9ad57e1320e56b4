/*
 * Robolectric tests that run a Wi-Fi transfer between a sender and a receiver inside one process,
 * built on WifiRun's helpers (setUp, put, connectBoth, start, shown, tmp, chats, receiverLink).
 * Each test calls setUp, stages chat files under the sender's chats folder with put, connects both
 * sides, and starts TransferActivity. It then waits with HomeRun.await until the receiver shows a
 * success, error or transferring view. The checks are byte equality of the received files, the
 * final progress bar value, and the receiver's error view when the receiver's folder is missing or
 * the link drops.
 */
package com.dalnonia.transfer.line.android

import android.app.Activity
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import android.widget.ProgressBar
import com.dalnonia.stubs.SystemWifiP2p
import com.dalnonia.transfer.line.HomeRun
import com.dalnonia.transfer.line.R
import com.dalnonia.transfer.line.android.ui.send.SuccessFragment
import com.dalnonia.transfer.line.android.ui.send.TransferActivity
import com.dalnonia.transfer.line.android.ui.send.TransferFragment
import java.io.File
import java.io.RandomAccessFile
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import unnamed.ConnectionHolder

/** One sender and one receiver in the same run over 127.0.0.1:51212. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [SystemWifiP2p::class, SystemWifiP2p.SystemChannel::class])
class WifiTransferTest : WifiRun() {

    /** Hands over the progress view as it is made: a small transfer may replace it at once. */
    private fun onTransferFragmentView(got: (View) -> Unit) = app.registerActivityLifecycleCallbacks(object : EmptyCallbacks() {
        // Fragment callbacks are attached as each activity is created, so TransferFragment's view
        // is caught at creation even if a quick transfer replaces it before the test could look it
        // up; false leaves child fragments unwatched.
        override fun onActivityCreated(a: Activity, b: Bundle?) {
            (a as? FragmentActivity)?.supportFragmentManager?.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
                override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, s: Bundle?) {
                    if (f is TransferFragment) got(v)
                }
            }, false)
        }
    })

    @Test
    fun everyChatFileArrivesByteIdentical() {
        setUp(1 shl 20)
        // Three files in two user and chat folders, of 1000, 307200 (300 × 1024) and 5000 bytes;
        // put returns each File so it can be compared after the transfer.
        val sent = listOf(put("u1/c1/a.txt", 1000), put("u1/c1/photo.jpg", 300 * 1024), put("u2/c2/voice.m4a", 5000))
        val receiver = connectBoth()
        var bar: ProgressBar? = null
        // Registered before start so the progress bar is captured from the first TransferFragment
        // view.
        onTransferFragmentView { bar = it.findViewById(R.id.transfer_ios_pb) }
        val transfer = start(TransferActivity::class.java)

        // Both sides' success states are awaited before reading the bar, so the bar must already
        // have reached 100.
        HomeRun.await { shown(receiver, R.id.receive_succeed) }
        HomeRun.await { transfer.supportFragmentManager.fragments.any { it is SuccessFragment } }
        assertEquals(100, bar!!.progress)
        for (f in sent) {
            // The receiver keeps each file's path relative to chats, e.g. u1/c1/a.txt arrives at
            // tmp/r/$LINE/files/chats/u1/c1/a.txt.
            val got = File(tmp.root, "r/$LINE/files/chats/" + f.relativeTo(chats).path)
            assertArrayEquals(f.path, f.readBytes(), got.readBytes())
        }
        HomeRun.screenshot(transfer, "wifi_send_success")
        HomeRun.screenshot(receiver, "wifi_receive_success")
    }

    @Test
    fun receiverWithoutTheChatsFolderShowsTheError() {
        setUp(1 shl 20)
        put("u1/c1/a.txt", 1000)
        val receiver = connectBoth()
        // The receiver's files folder is removed after connecting, so the incoming chats have no
        // destination folder.
        File(tmp.root, "r/$LINE/files").deleteRecursively()
        start(TransferActivity::class.java)
        HomeRun.await { shown(receiver, R.id.receive_error) }
        assertFalse(shown(receiver, R.id.receive_succeed))
    }

    @Test
    fun senderLinkDropMidTransferShowsReceiverError() {
        setUp(1 shl 20)
        put("u1/c1/a.txt", 1000)
        // A file whose read stalls until the test opens it: the transfer stops there.
        val pipe = File(chats, "u2/c2/stall").apply { parentFile!!.mkdirs() }
        // mkfifo makes a named pipe whose read blocks until a writer opens it; exit code 0 is
        // required, so the host must provide mkfifo.
        assertEquals(0, ProcessBuilder("mkfifo", pipe.path).start().waitFor())
        val receiver = connectBoth()
        start(TransferActivity::class.java)
        // Waiting for the transferring view makes the link drop happen mid-transfer rather than
        // before it.
        HomeRun.await { shown(receiver, R.id.receive_transferring) }
        HomeRun.screenshot(receiver, "wifi_receive_transferring")

        ConnectionHolder.connectionManager!!.close(false)
        // What the receiver's heartbeat detection does after 60 s without data.
        receiverLink!!.interruptConnect()
        HomeRun.await { shown(receiver, R.id.receive_error) }
        // Opening and closing the pipe lets the sender's blocked read return, so its thread does
        // not stay stuck after the test.
        RandomAccessFile(pipe, "rw").close()
        HomeRun.screenshot(receiver, "wifi_receive_error")
    }
}
