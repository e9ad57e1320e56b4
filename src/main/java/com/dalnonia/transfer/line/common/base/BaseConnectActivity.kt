/*
 * Serves as the base for screens that react to USB connection state from UsbConnector. A listener
 * registered in onResume and removed in onDestroy moves each event to the UI thread. It calls the
 * matching abstract hook first, then shows a toast or dialog and logs the event. Connect success
 * and device change both lead to onUsbReady: directly when installed is true, or through the
 * install-empty dialog's button when it is false. The detach dialog is stored in a field so a
 * later attach event can dismiss it.
 */
package com.dalnonia.transfer.line.common.base

import android.os.Build
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.dalnonia.base.dialog.BaseDialog
import com.dalnonia.transfer.line.R
import java.util.Locale
import unnamed.AppLogger
import unnamed.ConnectStateListener
import unnamed.TextHighlighter
import unnamed.UsbConnector

abstract class BaseConnectActivity : BasePageActivity() {
    /**
     * Holds only the most recent detach dialog. The install-empty dialog uses its own local
     * variable and is not stored here.
     */
    var dialog: BaseDialog? = null

    abstract fun onUsbReady()
    /**
     * Releases the shared UsbConnector instance, which affects every screen using it, not just
     * this one.
     */
    fun releaseConnection() {
        UsbConnector.instance.release()
    }

    abstract fun onAttached()
    abstract fun onDetached(deviceName: String)
    abstract fun onConnectRequested()
    abstract fun onConnectSuccess(uuid: String, installed: Boolean)
    abstract fun onConnectFailed()
    abstract fun onConnectRefused()
    abstract fun onDeviceChanged(oldUuid: String, uuid: String, installed: Boolean)

    /**
     * usb连接状态监听器
     */
    private val connectStateListener: ConnectStateListener =
        object : ConnectStateListener {
            override fun onAttached() {
                // Each callback is wrapped in runOnUiThread because hooks, dialogs and toasts must
                // run on the main thread.
                runOnUiThread {
                    this@BaseConnectActivity.onAttached()
                    // Reattaching closes a detach dialog that is still showing.
                    dialog?.dismiss()
                    AppLogger.logAsync("onAttached: " + localClassName)
                }
            }

            override fun onDetached(name: String) {
                runOnUiThread {
                    this@BaseConnectActivity.onDetached(name)
                    // The subclass hook runs before the dialog opens, so the screen can update its
                    // state first.
                    showDetachDialog(name)
                    AppLogger.logAsync("onDetached: " + localClassName)
                }
            }

            override fun onConnectRequested() {
                runOnUiThread {
                    this@BaseConnectActivity.onConnectRequested()
                    AppLogger.logAsync("onRequest: " + localClassName)
                }
            }

            // Same handling as onConnectSuccess. When installed is false, the install-empty
            // dialog is shown, and its button also calls onUsbReady, so onUsbReady is reached
            // either way once the user taps it.
            override fun onDeviceChanged(oldUuid: String, uuid: String, installed: Boolean) {
                runOnUiThread {
                    this@BaseConnectActivity.onDeviceChanged(oldUuid, uuid, installed)
                    showToastText(getString(R.string.usb_connect_success))
                    if (!installed) {
                        showInstallEmptyDialog()
                    } else {
                        onUsbReady()
                    }
                    AppLogger.logAsync("onDeviceChange: " + localClassName + ":uuid:" + uuid + "==" + installed)
                }
            }

            override fun onConnectSuccess(uuid: String, installed: Boolean) {
                runOnUiThread {
                    this@BaseConnectActivity.onConnectSuccess(uuid, installed)
                    showToastText(getString(R.string.usb_connect_success))
                    if (!installed) {
                        showInstallEmptyDialog()
                    } else {
                        onUsbReady()
                    }
                    AppLogger.logAsync("onSuccess: " + localClassName + ":uuid:" + uuid + "==" + installed)
                }
            }

            // Failed and refused connections show the same message. Only the subclass hook and the
            // log entry tell them apart.
            override fun onConnectFailed() {
                runOnUiThread {
                    this@BaseConnectActivity.onConnectFailed()
                    showToast(R.string.usb_connect_failed)
                    AppLogger.logAsync("onFailed: " + localClassName)
                }
            }

            override fun onConnectRefused() {
                runOnUiThread {
                    this@BaseConnectActivity.onConnectRefused()
                    showToast(R.string.usb_connect_failed)
                    AppLogger.logAsync("onRefuse: " + localClassName)
                }
            }
        }

    /**
     * 显示USB断开连接对话框
     *
     * @param name 断开连接的设备名称
     */
    fun showDetachDialog(name: String) {
        val view: View =
            View.inflate(this@BaseConnectActivity, R.layout.dialog_usb_detached, null)
        // Replaces the field without dismissing an earlier detach dialog, so repeated detaches can
        // stack dialogs.
        dialog = BaseDialog.Builder(this@BaseConnectActivity)
            .setView(view)
            .build()
        val content: TextView = view.findViewById(R.id.tv_detach_content)
        // The name is wrapped in curly quotes before formatting, so the highlight target matches
        // the inserted text exactly.
        val target = "“$name”"
        // 高亮设备名称
        TextHighlighter.highlight(
            this@BaseConnectActivity, getString(R.string.usb_dialog_detach_content, target), arrayOf(target), content
        )

        // 退出按钮点击事件
        view.findViewById<TextView>(R.id.btn_detach_out).setOnClickListener { view -> dialog?.dismiss() }

        // 显示对话框
        dialog?.showDialog()
    }

    /**
     * 显示USB应用为空对话框
     */
    fun showInstallEmptyDialog() {
        val line: String = getString(R.string.line)
        val view: View =
            View.inflate(this@BaseConnectActivity, R.layout.dialog_install_empty, null)
        val dialog: BaseDialog = BaseDialog.Builder(this@BaseConnectActivity)
            .setView(view)
            .build()
        val content: TextView = view.findViewById(R.id.tv_install_empty_content)
        // 高亮应用名称
        TextHighlighter.highlight(
            this@BaseConnectActivity,
            getString(R.string.usb_dialog_install_empty_content, line),
            arrayOf(line),
            content
        )
        // Tapping the button both closes the dialog and calls onUsbReady. This is how the
        // not-installed case still reaches onUsbReady.
        view.findViewById<TextView>(R.id.btn_install_empty).setOnClickListener { view ->
            dialog.dismiss()
            onUsbReady()
        }
        dialog.showDialog()
    }


    /**
     * Registration runs on every resume, but removal happens only in onDestroy. The listener stays
     * active while the screen is paused or stopped.
     */
    override fun onResume() {
        super.onResume()

        // 注册USB连接状态监听
        UsbConnector.instance.registerOnConnectStateChangeListener(
            connectStateListener
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        UsbConnector.instance.unregisterOnConnectStateChangeListener(connectStateListener)
    }

    fun showOtgGuideDialog() {
        // The brand is lowercased before matching. Brands outside the four listed return without
        // showing a dialog.
        val brand = Build.BRAND.lowercase(Locale.getDefault())
        when (brand) {
            "oneplus", "realme", "oppo", "vivo" -> {}
            else -> return
        }

        val dialogView = View.inflate(this, R.layout.dialog_oppo_otg, null)
        val dialog = BaseDialog.Builder(this).setView(dialogView).build()
        dialogView.findViewById<TextView>(R.id.otg_switch_notice_tv)
            .setText(getString(R.string.oppo_otg_guide_sub, Build.BRAND))
        dialogView.findViewById<Button>(R.id.btn_oppo_guide_btn)
            .setOnClickListener { dialog.dismiss() }
        dialog.showDialog()
    }
}
