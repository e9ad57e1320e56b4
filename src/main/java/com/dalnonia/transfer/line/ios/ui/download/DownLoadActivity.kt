/*
 * Runs the screen that downloads a cloud backup, showing its progress and any failure. On creation
 * it binds the views and shows the loading state. It then subscribes to four DownLoadVM streams
 * and starts the download if the device is online. startDownload asks SubscriptionHelper for
 * tokens and hands them to the view model through one of two entry points. Every failure stream
 * records a retryStep and switches to the failure state, and the retry button replays only that
 * step. Progress only moves forward; at 100 the screen marks completion and opens ConvertActivity.
 */
package com.dalnonia.transfer.line.ios.ui.download

import android.os.Bundle
import android.text.style.ClickableSpan
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.dalnonia.base.dialog.BaseDialog
import com.dalnonia.transfer.line.R
import com.dalnonia.transfer.line.common.base.BaseBackActivity
import com.dalnonia.transfer.line.common.widget.ArcSeekView
import com.dalnonia.transfer.line.common.widget.TopBackBar
import com.dalnonia.transfer.line.ios.ui.convert.ConvertActivity
import com.dalnonia.transfer.line.ios.vm.DownLoadVM
import com.dalnonia.transfer.line.mine.FeedbackActivity
import unnamed.SubscriptionCallback
import unnamed.SubscriptionHelper
import unnamed.NetworkUtils
import unnamed.NumberUtils
import unnamed.SpanUtils
import unnamed.DriveError
import unnamed.EventUtils

/**
 * 下载云中备份页面
 */
class DownLoadActivity : BaseBackActivity(), View.OnClickListener {

    private lateinit var seekView: ArcSeekView
    private lateinit var proTv: TextView
    private lateinit var stateTv: TextView
    private lateinit var tipsTv: TextView
    private lateinit var retryBtn: TextView
    private lateinit var nextBtn: TextView
    private lateinit var outBtn: TextView
    private lateinit var downLoadVM: DownLoadVM

    // 重试时要重新执行的步骤：0 重新开始下载，1 重新请求联系人，2 重新请求群组
    private var retryStep = 0

    /**
     * initViews must run before observeViewModel, because the observers and the offline branch
     * touch the lateinit views straight away.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_download)
        initViews()
        observeViewModel()
    }

    /**
     * The top-bar back goes through showBackDialog instead of finishing at once. The activity is
     * the click listener for all three buttons, and onClick tells them apart by id.
     */
    private fun initViews() {
        val topBar = findViewById<TopBackBar>(R.id.download_topbar)
        topBar.setTitle(getString(R.string.step_download_text))
        topBar.setOnTopBarListener(object :
            TopBackBar.OnTopBarListener {
            override fun onBack() {
                showBackDialog()
            }
        })
        seekView = findViewById(R.id.download_progress_view)
        proTv = findViewById(R.id.download_progress_tv)
        stateTv = findViewById(R.id.download_state_tv)
        tipsTv = findViewById(R.id.download_tips_tv)
        retryBtn = findViewById(R.id.download_retry_btn)
        nextBtn = findViewById(R.id.download_next_btn)
        outBtn = findViewById(R.id.download_out_btn)
        retryBtn.setOnClickListener(this)
        nextBtn.setOnClickListener(this)
        outBtn.setOnClickListener(this)
        // Progress starts at 0 here, so the forward-only check in the progress observer has a
        // baseline.
        showLoadingState()

        findViewById<View>(R.id.download_scale_animat_view)
            .startAnimation(AnimationUtils.loadAnimation(this, R.anim.scale))
    }

    private fun observeViewModel() {
        // The view model is scoped to this activity, and every observer is tied to its lifecycle.
        downLoadVM = ViewModelProvider(this).get(DownLoadVM::class.java)
        // Any emitted code is treated as a failure. retryStep goes back to 0, so a retry restarts
        // the whole download. Codes not matched below still show the failure state, but no toast
        // or dialog.
        downLoadVM.downloadResult.observe(this) {
            retryStep = 0
            showFailureState()
            when (it) {
                -1, 213, 215, 223 -> {
                    showToastText(getString(R.string.down_load_failure_retry))
                }

                301, 302, 303, 304, 305, 401, 402 -> {
                    showToastText(getString(R.string.down_load_failure_retry))
                }

                202, 212, 222 -> {
                    showToastText(getString(R.string.login_network_error_please))
                }

                // This is the only code that leaves the screen: it opens DriveLoginActivity and
                // finishes this activity.
                203 -> {
                    showToastText(getString(R.string.login_again_please))
                    navigateTo(DriveLoginActivity::class.java)
                    finish()
                }

                201 -> {
                    showParamsErrorDialog()
                }

                // These codes lead to the empty-backup dialog, which links on to
                // DriveGuideActivity.
                204, 205, 214, 216, 224 -> {
                    showEmptyBackupDialog()
                }

                225 -> {
                    showToastText(getString(R.string.sdcard_full_text))
                }

                403, 404, 405, 406 -> {
                    showToastText(getString(R.string.register_code_invalid_text))
                }
            }

            // The event is logged for every code, matched or not, as its decimal text; for example
            // 225 becomes "225".
            EventUtils.logEvent(this, "Download_backup", "download", it.toString())
        }
        // With retryStep set to 1, a retry calls only requestContactsAsync and does not download
        // again. NETERROR shows a toast, INVALID opens the auth dialog, and any other value shows
        // the generic retry toast.
        downLoadVM.contactsError.observe(this) {
            retryStep = 1
            showFailureState()
            when (it) {
                DriveError.NETERROR -> showToastText(getString(R.string.login_network_error_please))
                DriveError.INVALID -> showAuthErrorDialog()
                else -> showToastText(getString(R.string.down_load_failure_retry))
            }
        }
        // This mirrors the contacts observer, but with step 2, so a retry calls only
        // requestGroupsAsync.
        downLoadVM.groupsError.observe(this) {
            retryStep = 2
            showFailureState()
            when (it) {
                DriveError.NETERROR -> showToastText(getString(R.string.login_network_error_please))
                DriveError.INVALID -> showAuthErrorDialog()
                else -> showToastText(getString(R.string.down_load_failure_retry))
            }
        }
        downLoadVM.progress.observe(this) {
            // A value is dropped unless it is above the bar's current value and at most 100. For
            // example, with the bar at 40, a value of 35 or 120 is ignored and 60 is applied. Once
            // 100 is reached no value can pass, so the completion block runs at most once until
            // showLoadingState resets the bar to 0.
            if (it > seekView.progress && it <= 100f) {
                proTv.text = "${NumberUtils.formatProgress(it)}%"
                seekView.progress = it
                if (it == 100f) {
                    stateTv.setTextColor(resources.getColor(R.color.light_blue))
                    stateTv.text = getString(R.string.download_complete_text)
                    // The next button is made visible only here, after the jump to
                    // ConvertActivity, so the user can open that screen again on return.
                    nextBtn.visibility = View.VISIBLE
                    navigateTo(ConvertActivity::class.java)
                    EventUtils.logEvent(this, "Download_backup", "Download_complete", "")
                }
            }
        }
        // When offline, the screen skips the token query and goes straight to failure with step 0,
        // so a retry calls startDownload.
        if (NetworkUtils.isNetworkConnected(this)) {
            startDownload()
        } else {
            showToastText(getString(R.string.qr_net_error_text))
            retryStep = 0
            showFailureState()
        }
    }

    /**
     * The result arrives through SubscriptionCallback. Each callback wraps its UI changes in
     * runOnUiThread so they are posted to the main thread.
     */
    private fun startDownload() {
        SubscriptionHelper.querySubscription(this, "com_dalnonia_transfer_line_subscribe_year_2022_04_01_id", object : SubscriptionCallback {
            override fun onDisconnected() {
                runOnUiThread {
                    retryStep = 0
                    showFailureState()
                    // A disconnect is treated like a download failure: retry starts over from the
                    // token query.
                    showDisconnectGoogleDialog()
                }
            }

            override fun onTokenResult(regCode: String?, refreshToken: String?) {
                // Both values must be non-empty, but only refreshToken is passed to
                // downLoadVM.startDownload.
                if (!regCode.isNullOrEmpty() && !refreshToken.isNullOrEmpty()) {
                    downLoadVM.startDownload(this@DownLoadActivity, refreshToken)
                } else {
                    runOnUiThread {
                        retryStep = 0
                        showFailureState()
                    }
                }
            }

            // This path passes both regCode and refreshToken to startDownload2. If either is
            // empty, it fails with step 0, like onTokenResult.
            override fun onRegisterResult(regCode: String?, refreshToken: String?) {
                if (!regCode.isNullOrEmpty() && !refreshToken.isNullOrEmpty()) {
                    downLoadVM.startDownload2(this@DownLoadActivity, regCode, refreshToken)
                } else {
                    runOnUiThread {
                        retryStep = 0
                        showFailureState()
                    }
                }
            }
        })
    }

    /**
     * Hides the retry and quit buttons but leaves nextBtn as it is.
     */
    private fun showLoadingState() {
        seekView.applyStartGradient()
        proTv.text = "0%"
        seekView.progress = 0F
        stateTv.setTextColor(resources.getColor(R.color.text_unselect))
        stateTv.text = getString(R.string.down_load_loading_text)
        tipsTv.setTextColor(resources.getColor(R.color.text_title))
        tipsTv.text = getString(R.string.down_load_loading_tips)
        retryBtn.visibility = View.GONE
        outBtn.visibility = View.GONE
    }

    /**
     * The progress number and bar value are left where they stopped, and only the gradient and
     * texts change. The feed_back_here phrase inside the tips text becomes a link to
     * FeedbackActivity.
     */
    private fun showFailureState() {
        seekView.applyEndGradient()
        stateTv.setTextColor(resources.getColor(R.color.failed_text_color))
        stateTv.text = getString(R.string.down_load_failure_text)
        SpanUtils.setClickableSpans(this, getString(R.string.down_load_failure_tips), arrayOf(getString(R.string.feed_back_here)), arrayOf<ClickableSpan>(object : ClickableSpan() {
            override fun onClick(widget: View) {
                navigateTo(FeedbackActivity::class.java)
            }
        }), tipsTv)
        retryBtn.visibility = View.VISIBLE
        outBtn.visibility = View.VISIBLE
    }

    /**
     * Retry switches to the loading state first, so the bar is back at 0 before any new progress
     * arrives. It then re-runs only the step in retryStep and logs the event whatever that step
     * is.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.download_retry_btn -> {
                showLoadingState()
                when (retryStep) {
                    0 -> startDownload()
                    1 -> downLoadVM.requestContactsAsync(this)
                    2 -> downLoadVM.requestGroupsAsync(this)
                }
                EventUtils.logEvent(this, "Download_backup", "Download_again", "")
            }

            R.id.download_next_btn -> {
                navigateTo(ConvertActivity::class.java)
            }
            R.id.download_out_btn -> {
                // Quit shows the same confirmation as the top-bar back.
                showBackDialog()
                EventUtils.logEvent(this, "Download_backup", "Download_quit", "")
            }
        }
    }

    /**
     * 授权出现异常的处理弹框
     */
    private fun showAuthErrorDialog() {
        // All four dialogs follow one pattern: inflate the layout, build a BaseDialog around it,
        // make its single button dismiss it, then show it.
        val contentView = View.inflate(this, R.layout.dialog_auth_error, null)
        val dialog = BaseDialog.Builder(this)
            .setView(contentView)
            .build()
        contentView.findViewById<TextView>(R.id.dialog_auth_error_tv).setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Google账户断开连接的处理弹框
     */
    private fun showDisconnectGoogleDialog() {
        val contentView = View.inflate(this, R.layout.dialog_disconnect_google, null)
        val dialog = BaseDialog.Builder(this)
            .setView(contentView)
            .build()
        contentView.findViewById<TextView>(R.id.disconnect_google_ok).setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * 参数异常的处理弹框
     */
    private fun showParamsErrorDialog() {
        val contentView = View.inflate(this, R.layout.dialog_params_error, null)
        val dialog = BaseDialog.Builder(this)
            .setView(contentView)
            .build()
        contentView.findViewById<TextView>(R.id.dialog_params_error_tv).setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * 显示云中没有备份的弹框
     */
    private fun showEmptyBackupDialog() {
        val contentView = View.inflate(this, R.layout.dialog_empty_backup, null)
        val dialog = BaseDialog.Builder(this)
            .setView(contentView)
            .build()
        // Tapping the backup_empty_content_tips phrase opens DriveGuideActivity without dismissing
        // this dialog.
        val createTv = contentView.findViewById<TextView>(R.id.dialog_backup_empty_create_tv)
        SpanUtils.setClickableSpans(
            this, getString(R.string.backup_empty_content), arrayOf(getString(R.string.backup_empty_content_tips)),
            arrayOf<ClickableSpan>(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    navigateTo(DriveGuideActivity::class.java)
                }
            }),
            createTv
        )
        contentView.findViewById<TextView>(R.id.dialog_backup_empty_ok_tv).setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }
}
