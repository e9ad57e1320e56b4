package com.dalnonia.transfer.line.ios

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import com.dalnonia.transfer.line.HomeRun
import android.view.View
import com.dalnonia.base.dialog.BaseDialog
import com.dalnonia.stubs.DirDocumentsProvider
import com.dalnonia.transfer.line.R
import com.dalnonia.transfer.line.ios.ui.convert.AuthPermissionActivity
import com.dalnonia.transfer.line.ios.ui.convert.ConvertActivity
import com.dalnonia.transfer.line.common.connect.UsbConnectReceiver
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import unnamed.AppPaths
import unnamed.UsbConnector

/** Plays the system's and the user's part for the Android-to-iPhone tests. */
object IosRun {
    const val LINE = "Android/data/jp.naver.line.android"
    val app get() = RuntimeEnvironment.getApplication()

    /** The chat app's folder behind the documents provider, and a downloaded backup of [files]. */
    fun setUp(base: File, vararg files: String) {
        File(base, LINE).mkdirs()
        DirDocumentsProvider.register(base)
        File(AppPaths.backupDir()).mkdirs()
        files.forEach { File(AppPaths.backupDir(), it).writeText("rows of $it") }
    }

    fun treeResult() = Intent().setData(DirDocumentsProvider.treeUri(LINE))
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

    /** ConvertActivity with the chat app's folder granted through AuthPermissionActivity. */
    fun granted(): ConvertActivity {
        val convert = Robolectric.buildActivity(ConvertActivity::class.java).setup().get()
        val authIntent = shadowOf(convert).nextStartedActivityForResult.intent
        val auth = Robolectric.buildActivity(AuthPermissionActivity::class.java, authIntent).setup().get()
        auth.findViewById<View>(R.id.btn_auth_permission).performClick()
        val picker = shadowOf(auth).nextStartedActivityForResult.intent
        shadowOf(auth).receiveResult(picker, Activity.RESULT_OK, treeResult())
        shadowOf(convert).receiveResult(authIntent, Activity.RESULT_OK, null)
        return convert
    }

    /** An iPhone on the USB host, as the system lists it. */
    fun plugIPhone(): UsbDevice {
        val device = Shadow.newInstanceOf(UsbDevice::class.java)
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002")
        ReflectionHelpers.setField(device, "mVendorId", 0x05AC)
        ReflectionHelpers.setField(device, "mProductName", "iPhone")
        val usb = app.getSystemService(Context.USB_SERVICE) as UsbManager
        shadowOf(usb).addOrUpdateUsbDevice(device, true)
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).setPackage(app.packageName))
        HomeRun.idle()
        return device
    }

    /** The user's answer to the permission dialog, sent through the connector's PendingIntent. */
    fun answer(device: UsbDevice, granted: Boolean) {
        val request = Intent(UsbConnector.getCustomAction()).setClass(app, UsbConnectReceiver::class.java)
        val pi = PendingIntent.getBroadcast(app, 0, request, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_NO_CREATE)!!
        pi.send(app, 0, Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
        HomeRun.idle()
    }

    /** The last started intent for [clz], null if none; earlier started intents are dropped. */
    fun started(clz: Class<*>): Intent? {
        val all = generateSequence { shadowOf(app).nextStartedActivity }.toList()
        return all.lastOrNull { it.component?.className == clz.name }
    }

    /** The view of the last dialog [activity] shows. */
    fun dialog(activity: androidx.fragment.app.FragmentActivity): View? =
        activity.supportFragmentManager.fragments.filterIsInstance<BaseDialog>().lastOrNull()?.dialog?.window?.decorView
}
