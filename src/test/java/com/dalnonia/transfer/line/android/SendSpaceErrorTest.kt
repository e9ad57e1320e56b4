/*
 * Runs a real sender and receiver in one JVM, with the receiver offering less room than the chats
 * need. It checks that the transfer fails on the sender's side before anything is written.
 */
package com.dalnonia.transfer.line.android

import android.widget.TextView
import com.dalnonia.stubs.SystemWifiP2p
import com.dalnonia.transfer.line.HomeRun
import com.dalnonia.transfer.line.R
import com.dalnonia.transfer.line.android.ui.send.FailFragment
import com.dalnonia.transfer.line.android.ui.send.TransferActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import unnamed.FormatUtil

/** Own class (own process): every ACK of a process carries the free space it first saw. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [SystemWifiP2p::class, SystemWifiP2p.SystemChannel::class])
class SendSpaceErrorTest : WifiRun() {

    @Test
    fun receiverWithLessFreeSpaceThanTheChatsGetsNothingAndSenderShowsSpaceError() {
        // 16 free blocks of 4 KiB: 65,536 bytes.
        setUp(16)
        // 204,800 bytes, more than three times the free space.
        put("u1/c1/photo.jpg", 200 * 1024)
        val receiver = connectBoth()
        val transfer = start(TransferActivity::class.java)

        HomeRun.await { transfer.supportFragmentManager.fragments.any { it is FailFragment } }
        val tip = transfer.findViewById<TextView>(R.id.transfer_failed_tip_one).text.toString()
        // The tip quotes the receiver's free size, 16 * 4096, as formatted by FormatUtil.
        assertEquals(transfer.getString(R.string.wifi_sd_space_error, FormatUtil.formatSize(16 * 4096L)), tip)
        assertTrue(shown(transfer, R.id.transfer_failed_retry))
        // The receiver never switches to its transferring view.
        assertFalse(shown(receiver, R.id.receive_transferring))
        // The receiver's tree gets no chats folder.
        assertFalse(File(tmp.root, "r/$LINE/files/chats").exists())
        HomeRun.screenshot(transfer, "wifi_send_space_error")
    }
}
