package com.dalnonia.transfer.line.ios.ui.transfer

import android.app.Activity
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import com.dalnonia.transfer.line.HomeRun
import com.dalnonia.transfer.line.R
import com.dalnonia.transfer.line.common.connect.OTGGuidePlayActivity
import com.dalnonia.transfer.line.common.connect.UsbDefaultActivity
import com.dalnonia.transfer.line.ios.IosRun
import com.dalnonia.transfer.line.ios.ui.convert.AuthPermissionActivity
import com.dalnonia.transfer.line.ios.ui.convert.ConvertActivity
import com.dalnonia.transfer.line.ios.vm.TransferVM
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import unnamed.AppPaths
import unnamed.TransferManager

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IosTransferFlowTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private fun <T : Activity> start(clz: Class<T>, intent: Intent?) =
        Robolectric.buildActivity(clz, intent ?: Intent(IosRun.app, clz)).setup().get()

    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick().also { HomeRun.idle() }

    private fun unplug(device: UsbDevice) = IosRun.app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
        .setPackage(IosRun.app.packageName).putExtra(UsbManager.EXTRA_DEVICE, device)).also { HomeRun.idle() }

    @Test
    fun convertConnectAndTransferToSuccess() {
        IosRun.setUp(tmp.root, "chat.db", "contacts.json", "groups.json")
        // Folder grant through AuthPermissionActivity, then conversion.
        val convert = start(ConvertActivity::class.java, null)
        val authIntent = shadowOf(convert).nextStartedActivityForResult.intent
        val auth = start(AuthPermissionActivity::class.java, authIntent)
        IosRun.dialog(auth)!!.findViewById<View>(R.id.btn_private_statement_close).performClick()
        HomeRun.screenshot(auth, "ios_auth_permission")
        click(auth, R.id.btn_auth_permission)
        val picker = shadowOf(auth).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.action)
        shadowOf(auth).receiveResult(picker, Activity.RESULT_OK, IosRun.treeResult())
        assertEquals(Activity.RESULT_OK, shadowOf(auth).resultCode)
        shadowOf(convert).receiveResult(authIntent, Activity.RESULT_OK, null)
        HomeRun.await { convert.findViewById<View>(R.id.convert_next_btn).isVisible }
        assertEquals("100%", convert.findViewById<TextView>(R.id.convert_progress_tv).text.toString())
        HomeRun.screenshot(convert, "ios_convert_done")
        val converted = File(AppPaths.restoreDir(), "backup")
        assertTrue(File(converted, "chat.db").exists())
        assertEquals(3, File(converted, "Manifest.db").readLines().size)

        // USB: attach, permission asked with the trust guide, granted, UDID read.
        val usb = start(UsbConnectActivity::class.java, IosRun.started(UsbConnectActivity::class.java))
        val device = IosRun.plugIPhone()
        assertTrue(usb.supportFragmentManager.fragments.any { it is UsbGuideWindow })
        HomeRun.screenshot(usb, "ios_usb_connect_guide")
        IosRun.answer(device, true)
        var next: Intent? = null
        HomeRun.await { IosRun.started(CloseFindIPhoneActivity::class.java)?.also { next = it } != null }
        val udid = TransferManager.getInstance().backupSign!!
        assertEquals(40, udid.length)
        assertTrue(File(AppPaths.restoreDir(), udid).isDirectory)

        val find = start(CloseFindIPhoneActivity::class.java, next)
        HomeRun.screenshot(find, "ios_close_find_iphone")
        click(find, R.id.find_iphone_close_btn)
        val notice = start(NoticeLoginLineActivity::class.java, IosRun.started(NoticeLoginLineActivity::class.java))
        HomeRun.screenshot(notice, "ios_notice_login")
        click(notice, R.id.login_line_btn)

        // Transfer: progress polled from the iPhone, then the success view.
        val transfer = start(TransferActivity::class.java, IosRun.started(TransferActivity::class.java))
        val bar = transfer.findViewById<android.widget.ProgressBar>(R.id.transfer_ios_pb)
        HomeRun.await { bar.progress in 1..98 }
        HomeRun.screenshot(transfer, "ios_transfer_progress")
        HomeRun.await { transfer.findViewById<View>(R.id.transfer_ios_success_view).isVisible }
        HomeRun.screenshot(transfer, "ios_transfer_success")
        assertTrue(File(AppPaths.tempDir(), "iphone/$udid/chat.db").exists())

        // Done: the exit dialog asks its question, its buttons whole.
        click(transfer, R.id.transfer_success_out_btn)
        val exit = IosRun.dialog(transfer)!!
        HomeRun.screenshot(exit, "ios_transfer_exit")
        assertEquals(transfer.getString(R.string.back_tips_text), exit.findViewById<TextView>(R.id.back_tip_tv).text.toString())
        assertEquals(1, exit.findViewById<TextView>(R.id.btn_exit_main_ok).lineCount)
    }

    /** Every USB attach starts UsbDefaultActivity, which shows nothing and finishes. */
    @Test
    fun usbAttachStartsAnActivityThatFinishes() {
        val attach = Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).setPackage(IosRun.app.packageName)
        assertEquals(UsbDefaultActivity::class.java.name, IosRun.app.packageManager.resolveActivity(attach, 0)!!.activityInfo.name)
        assertTrue(start(UsbDefaultActivity::class.java, attach).isFinishing)
    }

    @Test
    fun refusedPermissionShowsFailureToast() {
        val usb = start(UsbConnectActivity::class.java, null)
        IosRun.answer(IosRun.plugIPhone(), false)
        assertEquals(usb.getString(R.string.usb_connect_failed), ShadowToast.getTextOfLatestToast())
        assertEquals(null, TransferManager.getInstance().backupSign)
        assertEquals(null, IosRun.started(CloseFindIPhoneActivity::class.java))
        HomeRun.screenshot(usb, "ios_usb_refused")
        // No YouTube app: the video tile opens the in-app player.
        shadowOf(IosRun.app).checkActivities(true)
        click(usb, R.id.otg_guide_fl)
        val play = start(OTGGuidePlayActivity::class.java, IosRun.started(OTGGuidePlayActivity::class.java)!!)
        HomeRun.screenshot(play, "ios_otg_guide_play")
    }

    @Test
    fun aClosedScreenGetsNoMoreUsbEvents() {
        val usb = Robolectric.buildActivity(UsbConnectActivity::class.java).setup()
        usb.pause().stop().destroy()
        unplug(IosRun.plugIPhone())
        assertEquals(null, usb.get().dialog)
    }

    @Test
    fun missingBackupGivesParamsNotice() {
        val transfer = start(TransferActivity::class.java, null)
        HomeRun.await { IosRun.dialog(transfer) != null }
        val text = IosRun.dialog(transfer)!!.findViewById<TextView>(R.id.notice_content_tv).text
        assertEquals(transfer.getString(R.string.transfer_params_error_text), text.toString())
        assertTrue(transfer.findViewById<View>(R.id.transfer_ios_failed_view).isVisible)
        HomeRun.screenshot(transfer, "ios_transfer_failed")
    }

    /** Find My iPhone on (-117): the dialog leads to CloseFindIPhoneActivity, coming back restores only. */
    @Test
    fun findIPhoneOnRetriesRestoreOnly() {
        val controller = Robolectric.buildActivity(TransferActivity::class.java).setup()
        val transfer = controller.get()
        val vm = ViewModelProvider(transfer)[TransferVM::class.java]
        HomeRun.await { IosRun.dialog(transfer) != null }
        IosRun.dialog(transfer)!!.findViewById<View>(R.id.btn_notice_confirm).performClick()
        vm.transferStatus.value = -117
        HomeRun.idle()
        IosRun.dialog(transfer)!!.findViewById<View>(R.id.transfer_ios_close_find_btn).performClick()
        HomeRun.idle()
        assertTrue(IosRun.started(CloseFindIPhoneActivity::class.java) != null)
        // Restore without a backup: -1 from the iPhone maps to -118, not the params code of a transfer.
        vm.transferStatus.value = null
        controller.newIntent(Intent())
        HomeRun.await { vm.transferStatus.value == -118 }
    }

    /** A detach names the device in a dialog; an iPhone other than the last one still leads on. */
    @Test
    fun detachThenChangedIPhoneLeadsOn() {
        IosRun.setUp(tmp.root)
        File(AppPaths.restoreDir(), "backup").mkdirs()
        val usb = start(UsbConnectActivity::class.java, null)
        // Another device unplugged: no dialog.
        val pixel = Shadow.newInstanceOf(UsbDevice::class.java)
        ReflectionHelpers.setField(pixel, "mProductName", "Pixel 7")
        unplug(pixel)
        assertEquals(null, IosRun.dialog(usb))
        unplug(IosRun.plugIPhone())
        val detach = IosRun.dialog(usb)!!.findViewById<TextView>(R.id.tv_detach_content).text.toString()
        assertTrue(detach, detach.contains("\u201ciPhone\u201d"))
        TransferManager.getInstance().backupSign = "0".repeat(40)
        IosRun.answer(IosRun.plugIPhone(), true)
        HomeRun.await { IosRun.started(CloseFindIPhoneActivity::class.java) != null }
        assertEquals(usb.getString(R.string.usb_connect_success), ShadowToast.getTextOfLatestToast())
        assertTrue(TransferManager.getInstance().backupSign != "0".repeat(40))
    }
}
