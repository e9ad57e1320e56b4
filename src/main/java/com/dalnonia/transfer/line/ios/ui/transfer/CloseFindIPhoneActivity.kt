/*
 * Shows a step screen in the transfer flow that asks the user to switch off the phone-finding
 * feature. Its single button opens NoticeLoginLineActivity and finishes this screen. The top bar
 * back arrow and the hardware back key both open the same confirmation dialog instead of leaving
 * directly. Of the connection callbacks from BaseConnectActivity, only an attach does anything
 * here: it shows the OTG guide dialog.
 */
package com.dalnonia.transfer.line.ios.ui.transfer

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.dalnonia.base.dialog.BaseDialog
import com.dalnonia.transfer.line.R
import com.dalnonia.transfer.line.common.base.BaseConnectActivity
import com.dalnonia.transfer.line.common.widget.TopBackBar

class CloseFindIPhoneActivity : BaseConnectActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_find_iphone)
        initViews()
    }

    private fun initViews() {
        findViewById<TopBackBar>(R.id.close_find_top_bar).apply {
            setTitle(getString(R.string.step_transfer_text))
            setOnTopBarListener(object : TopBackBar.OnTopBarListener {
                override fun onBack() {
                    showBackTipsDialog()
                }
            })
        }
        findViewById<Button>(R.id.find_iphone_close_btn).apply {
            setOnClickListener(this@CloseFindIPhoneActivity)
        }
    }

    /**
     * A new dialog is inflated on every call. Confirming dismisses it first and then calls
     * onBackPressed, which leaves through the normal back path rather than through onKeyDown, so
     * the dialog does not reopen.
     */
    private fun showBackTipsDialog() {
        val view = View.inflate(this, R.layout.dialog_back_tips, null)
        val dialog = BaseDialog.Builder(this).setView(view).build()
        view.findViewById<TextView>(R.id.back_tip_tv).text =
            getString(R.string.transfer_ios_back_step)
        view.findViewById<View>(R.id.btn_exit_main_no).setOnClickListener { dialog.dismiss() }
        view.findViewById<View>(R.id.btn_exit_main_ok).setOnClickListener {
            dialog.dismiss()
            onBackPressed()
        }
        dialog.showDialog()
    }

    /**
     * A null view is ignored. finish() after opening the next step takes this screen off the back
     * stack.
     */
    override fun onClick(v: View?) {
        v ?: return
        when (v.id) {
            R.id.find_iphone_close_btn ->{
                navigateTo(NoticeLoginLineActivity::class.java)
                finish()
            }
        }
    }

    /**
     * Returning true consumes the back key, so the default handling never runs and leaving happens
     * only through the dialog's confirm button.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showBackTipsDialog()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Runs on every attach the base class reports.
     */
    override fun onAttached() {
        showOtgGuideDialog()
    }

    override fun onDetached(name: String) {

    }

    override fun onDeviceChanged(oldUuid: String, uuid: String, installed: Boolean) {

    }

    override fun onConnectSuccess(uuid: String, installed: Boolean) {

    }

    override fun onConnectFailed() {

    }

    override fun onConnectRefused() {

    }

    override fun onConnectRequested() {

    }

    override fun onUsbReady() {

    }
}
