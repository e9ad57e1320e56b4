/*
 * Runs the transfer step by observing TransferVM's status and progress LiveData and switching
 * between three state views: progress, success and failure. startTransfer is the single entry for
 * a run, used on setup, on retry and on a new intent. It calls startTransfer or startRestore on
 * the view model, depending on retryMode, which the status observer sets from each failure code. A
 * status asking for the find feature to be turned off opens CloseFindIPhoneActivity. Leaving by
 * back or by the out buttons goes through a dialog that releases the connection and opens
 * MainActivity.
 */
package com.dalnonia.transfer.line.ios.ui.transfer

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.dalnonia.base.dialog.BaseDialog
import com.dalnonia.transfer.line.R
import com.dalnonia.transfer.line.common.base.BaseConnectActivity
import com.dalnonia.transfer.line.common.widget.TopBackBar
import com.dalnonia.transfer.line.ios.vm.TransferVM
import com.dalnonia.transfer.line.ios.widget.TransferFailedView
import com.dalnonia.transfer.line.ios.widget.TransferProgressView
import com.dalnonia.transfer.line.ios.widget.TransferSuccessView
import com.dalnonia.transfer.line.main.MainActivity
import unnamed.EventReporter
import unnamed.ReviewHelper
import unnamed.ScreenHelper

class TransferActivity : BaseConnectActivity() {

    /**
     * The three views are looked up in initViews and afterwards shown one at a time by
     * showStateView.
     */
    private var progressView: TransferProgressView? = null
    private var successView: TransferSuccessView? = null
    private var failedView: TransferFailedView? = null

    private var transferVM: TransferVM? = null

    private var retryMode = 0 // 0 重试转移 1 重试恢复

    /**
     * Set by status 116 and cleared by startTransfer, so onDetached does not replace the success
     * view with the failure view.
     */
    private var transferSucceeded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_transfer)
        // initViews must run first, because observeViewModel ends by calling startTransfer, which
        // uses progressView.
        initViews()
        observeViewModel()
    }

    private fun observeViewModel() {
        // ViewModelProvider(this) scopes the view model to this activity, and both observers stop
        // with its lifecycle.
        transferVM = ViewModelProvider(this).get(TransferVM::class.java)
        transferVM?.transferStatus?.observe(this, Observer {
            // Each failure code picks the mode for the next retry: -110 to -114 set 0 (transfer),
            // while -117 and -118 set 1. For example, after -117 the retry button calls
            // startRestore. Codes not listed change nothing.
            when (it) {
                116 -> {//转移成功
                    transferSucceeded = true
                    showStateView(successView)
                    // Success releases the connection, and the transferSucceeded flag keeps a
                    // following detach from showing the failure view.
                    releaseConnection()
                    EventReporter.report(this, "Transfer_backup", "transfer_success", "")
                }
                -110 -> {
                    retryMode = 0
                    showStateView(failedView)
                    showNoticeDialog(getString(R.string.transfer_params_error_text))
                }
                -111 -> {
                    retryMode = 0
                    showStateView(failedView)
                    showInstallEmptyDialog()
                }
                -112 -> {//传入的备份id为空
                    retryMode = 0
                    showStateView(failedView)
                    showNoticeDialog(getString(R.string.convert_uuid_empty_text))
                }
                -113 -> {
                    retryMode = 0
                    showStateView(failedView)
                    showNoticeDialog(getString(R.string.transfer_params_error_text))
                }
                -114 -> {
                    // -114, like -118, shows the failure view with no dialog.
                    retryMode = 0
                    showStateView(failedView)
                }
                -117 -> {//需要关闭查找
                    retryMode = 1
                    showStateView(failedView)
                    showFindIphoneErrorDialog()
                }
                -118 -> {
                    retryMode = 1
                    showStateView(failedView)
                }
            }
        })
        transferVM?.progress?.observe(this, Observer {
            // Progress values are applied only while the progress view is visible, so values
            // arriving after success or failure do not touch a hidden view.
            progressView?.takeIf { it.isVisible }?.updateProgress(it)
        })
        // At this point retryMode is still 0, so the first run is a transfer.
        startTransfer()
    }

    private fun initViews() {
        findViewById<TopBackBar>(R.id.transfer_top_back).apply {
            setTitle(getString(R.string.step_transfer_text))
            setOnTopBarListener(object : TopBackBar.OnTopBarListener {
                override fun onBack() {
                    showExitDialog()
                }
            })
        }
        progressView = findViewById(R.id.transfer_ios_progress_view)
        successView = findViewById(R.id.transfer_ios_success_view)
        failedView = findViewById(R.id.transfer_ios_failed_view)
        successView?.findViewById<TextView>(R.id.transfer_success_out_btn)?.apply {
            setOnClickListener {
                showExitDialog()
                EventReporter.report(this@TransferActivity, "Transfer_backup", "transfer_next", "")
            }
        }
        successView?.findViewById<TextView>(R.id.transfer_success_review_btn)?.apply {
            setOnClickListener {
                ReviewHelper.showReview(this@TransferActivity)
                EventReporter.report(this@TransferActivity, "Transfer_backup", "transfer_review", "")
            }
        }
        failedView?.findViewById<TextView>(R.id.transfer_failed_retry)?.apply {
            setOnClickListener {
                showDefaultLoading()
                startTransfer()
                EventReporter.report(this@TransferActivity, "Transfer_backup", "transfer_retry", "")
            }
        }
        failedView?.findViewById<TextView>(R.id.transfer_failed_out_btn)?.apply {
            setOnClickListener {
                showExitDialog()
                EventReporter.report(this@TransferActivity, "Transfer_backup", "transfer_failure_out", "")
            }
        }
        // Tapping the progress area restores the screen for two seconds
        progressView?.findViewById<LinearLayout>(R.id.transfer_ios_progress_ll)?.setOnClickListener {
            ScreenHelper.restore(this)
            // The delayed check dims again only if the progress view is still visible, so a switch
            // to success or failure within the 2000 ms keeps the screen restored.
            Handler(Looper.getMainLooper()).postDelayed({ if (progressView?.isVisible == true) ScreenHelper.dim(this) }, 2000)
        }
        showStateView(progressView)
    }

    /**
     * Exactly one view ends up visible. Progress dims the screen, while failure and success
     * restore it. A null or other view matches no branch and changes nothing.
     */
    private fun showStateView(view: View?) {
        when (view) {
            is TransferProgressView -> {
                ScreenHelper.dim(this)
                progressView?.isVisible = true
                failedView?.isVisible = false
                successView?.isVisible = false
            }
            is TransferFailedView -> {
                ScreenHelper.restore(this)
                progressView?.isVisible = false
                failedView?.isVisible = true
                successView?.isVisible = false
            }
            is TransferSuccessView -> {
                ScreenHelper.restore(this)
                progressView?.isVisible = false
                failedView?.isVisible = false
                successView?.isVisible = true
            }
        }
    }

    /**
     * A new intent restarts the run with the current retryMode, for example startRestore after a
     * -117.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        startTransfer()
    }

    /**
     * Consumes the back key so that the exit dialog, not the default finish, decides.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showExitDialog()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * back_tip_tv is not set here, so the layout's own text shows. Confirm releases the connection
     * before opening MainActivity.
     */
    private fun showExitDialog() {
        val view = View.inflate(this, R.layout.dialog_back_tips, null)
        val dialog = BaseDialog.Builder(this).setView(view).build()
        view.findViewById<View>(R.id.btn_exit_main_no).setOnClickListener { dialog.dismiss() }
        view.findViewById<View>(R.id.btn_exit_main_ok).setOnClickListener {
            dialog.dismiss()
            releaseConnection()
            navigateTo(MainActivity::class.java)
        }
        dialog.showDialog()
    }

    private fun showFindIphoneErrorDialog() {
        val view = View.inflate(this, R.layout.dialog_find_iphone_error, null)
        val dialog = BaseDialog.Builder(this).setView(view).build()
        // Only this button is wired. It opens CloseFindIPhoneActivity on top of this activity,
        // which stays in place.
        view.findViewById<TextView>(R.id.transfer_ios_close_find_btn).setOnClickListener {
            dialog.dismiss()
            showToast(R.string.please_close_find)
            startActivity(Intent(this, CloseFindIPhoneActivity::class.java))
        }
        dialog.showDialog()
    }

    private fun showNoticeDialog(content: String) {
        val view = View.inflate(this, R.layout.dialog_notice, null)
        val dialog = BaseDialog.Builder(this).setView(view).build()
        view.findViewById<TextView>(R.id.notice_content_tv).text = content
        // Confirm only dismisses the dialog. The failure view shown before it stays visible.
        view.findViewById<TextView>(R.id.btn_notice_confirm).setOnClickListener { dialog.dismiss() }
        dialog.showDialog()
    }

    /**
     * Order matters: the success flag is cleared and the loading shown by retry is dropped, and
     * the progress view is made visible at 0 before the call so that observer updates reach it.
     */
    private fun startTransfer() {
        transferSucceeded = false
        dismissLoading()
        showStateView(progressView)
        progressView?.updateProgress(0)
        when (retryMode) {
            0 -> transferVM?.startTransfer(this)
            1 -> transferVM?.startRestore(this)
        }
    }

    override fun onAttached() {
        showOtgGuideDialog()
    }

    /**
     * Any detach before success shows the failure view. retryMode is left unchanged, so a retry
     * repeats the last mode.
     */
    override fun onDetached(name: String) {
        if (!transferSucceeded) {
            showStateView(failedView)
        }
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
