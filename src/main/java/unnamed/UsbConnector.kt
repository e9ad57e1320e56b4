package unnamed

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import com.dalnonia.transfer.line.TransferLineApp
import com.dalnonia.transfer.line.common.connect.UsbConnectReceiver
import com.dalnonia.transfer.line.jni.ConnectLoader

typealias UsbConnectManager = UsbConnector

/**
 * The one USB connection to the iPhone: Android's USB host API finds the Apple device and asks
 * for permission, ConnectLoader talks to the iPhone. Events go to the last registered listener.
 */
object UsbConnector {
    private const val APPLE_VENDOR_ID = 0x05AC

    private var listener: ConnectStateListener? = null
    private var connection: UsbDeviceConnection? = null

    @get:JvmName("instanceRef")
    val instance get() = this

    @JvmStatic
    fun getInstance() = this

    fun registerOnConnectStateChangeListener(l: ConnectStateListener) {
        listener = l
    }

    /** Only the listener still registered is taken off; a later screen's stays. */
    fun unregisterOnConnectStateChangeListener(l: ConnectStateListener) {
        if (listener === l) listener = null
    }

    fun getCustomAction() = "com.dalnonia.transfer.line.USB_PERMISSION"

    private fun context(): Context = TransferLineApp.getInstance()!!

    private fun usbManager() = context().getSystemService(Context.USB_SERVICE) as UsbManager

    /**
     * Asks permission for the first Apple device; the answer comes back to UsbConnectReceiver as
     * the custom action (an explicit intent, required from API 34).
     */
    fun onUsbAttached() {
        val device = usbManager().deviceList.values.firstOrNull { it.vendorId == APPLE_VENDOR_ID } ?: return
        listener?.onAttached()
        val intent = Intent(getCustomAction()).setClass(context(), UsbConnectReceiver::class.java)
        val pi = PendingIntent.getBroadcast(context(), 0, intent, PendingIntent.FLAG_MUTABLE)
        usbManager().requestPermission(device, pi)
        listener?.onConnectRequested()
    }

    /** A detached device other than Apple's is not the iPhone in use and is ignored. */
    fun onUsbDetached(name: String?, device: UsbDevice?) {
        if (device != null && device.vendorId != APPLE_VENDOR_ID) return
        listener?.onDetached(name ?: "")
    }

    /**
     * The permission answer. Granted: the device is opened and read on a background thread.
     */
    fun handleCustomAction(intent: Intent?) {
        val device = intent?.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
        if (device == null || !intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
            listener?.onConnectRefused()
            return
        }
        BackgroundTasks.getInstance().execute { connect(device) }
    }

    /**
     * The UDID becomes TransferManager's backupSign; a UDID other than the last one is a changed
     * device.
     */
    private fun connect(device: UsbDevice) {
        val conn = usbManager().openDevice(device)
        val udid = if (conn != null && ConnectLoader.TsUsbInit(AppPaths.tempDir()) == 0 &&
            ConnectLoader.TsUsbAddDevice(conn.fileDescriptor) == 0
        ) ConnectLoader.TsGetDeviceUdid() else null
        if (udid.isNullOrEmpty()) {
            conn?.close()
            listener?.onConnectFailed()
            return
        }
        connection = conn
        val old = TransferManager.getInstance().backupSign
        TransferManager.getInstance().backupSign = udid
        val installed = ConnectLoader.TsDeviceAppExist(2) == 1
        if (old.isNullOrEmpty() || old == udid) {
            listener?.onConnectSuccess(udid, installed)
        } else {
            listener?.onDeviceChanged(old, udid, installed)
        }
    }

    fun release() {
        ConnectLoader.TsUsbRemoveDevice()
        ConnectLoader.TsUsbExit()
        connection?.close()
        connection = null
    }
}
