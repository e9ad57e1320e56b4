/*
 * Stops the back key from leaving the screen at once and shows a confirmation dialog instead. "No"
 * only closes the dialog. "OK" closes it and then runs the normal back handling.
 */
package com.dalnonia.transfer.line.common.base

import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import com.dalnonia.base.dialog.BaseDialog
import com.dalnonia.transfer.line.R

/**
 * 增加退出提示对话框
 */
open class BaseBackActivity : BasePageActivity() {
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showBackDialog()
            // Returning true consumes the key event, so the default back handling does not also
            // run.
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    fun showBackDialog() {
        val activity = this
        val dialogView = View.inflate(activity, R.layout.dialog_back_tips, null)
        val dialog = BaseDialog.Builder(activity).setView(dialogView).build()
        dialogView.findViewById<TextView>(R.id.back_tip_tv).setText(getString(R.string.transfer_ios_back_step))
        dialogView.findViewById<View>(R.id.btn_exit_main_no).setOnClickListener { dialog.dismiss() }

        dialogView.findViewById<View>(R.id.btn_exit_main_ok).setOnClickListener {
            dialog.dismiss()
            // Calling onBackPressed directly does not pass through onKeyDown, so confirming does
            // not reopen the dialog.
            activity.onBackPressed()
        }
        dialog.showDialog()
    }
}
