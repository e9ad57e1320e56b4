/*
 * Shows the step screen reached from CloseFindIPhoneActivity's button, just before the transfer
 * itself. Pressing login_line_btn opens TransferActivity and finishes this screen. The top bar
 * arrow and the hardware back key instead open a confirmation dialog, whose confirm button calls
 * onBackPressed. Among BaseConnectActivity's callbacks, only an attach has an effect, which is to
 * show the OTG guide dialog.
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

class NoticeLoginLineActivity : BaseConnectActivity(), View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_notice_login_line)
        initViews()
    }

    private fun initViews() {
        findViewById<TopBackBar>(R.id.login_line_top_bar).apply {
            setTitle(getString(R.string.step_transfer_text))
            setOnTopBarListener(object : TopBackBar.OnTopBarListener {
                override fun onBack() {
                    showBackTipsDialog()
                }
            })
        }
        findViewById<Button>(R.id.login_line_btn).apply {
            setOnClickListener(this@NoticeLoginLineActivity)
        }
    }

    /**
     * Builds a fresh back-tips dialog on each call, using the same transfer_ios_back_step text as
     * the previous step. Cancel only dismisses, while confirm dismisses and then goes back.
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
     * A null view is ignored. Finishing right after navigateTo keeps this screen off the back
     * stack once the transfer screen is open.
     */
    override fun onClick(v: View?) {
        v ?: return
        when (v.id) {
            R.id.login_line_btn -> {
                navigateTo(TransferActivity::class.java)
                finish()
            }
        }
    }

    /**
     * The back key is consumed here so it never finishes the activity directly, and the dialog
     * decides instead.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showBackTipsDialog()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Every attach the base class reports brings up the OTG guide dialog.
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
