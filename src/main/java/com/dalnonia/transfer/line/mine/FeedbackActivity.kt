/*
 * Collects an email address and feedback text, checks them, sends a support ticket and, once it is
 * accepted, uploads packed crash logs. The submit click runs its checks in order (network, email
 * format, non-blank content, at least 15 characters) and shows the loading dialog only after all
 * of them pass. submitFeedback and startLogUpload do their network work on TaskExecutor and return
 * to the UI thread through runOnUiThread for every dialog, toast and finish. After the ticket is
 * accepted, the screen thanks the user and closes whether or not logs exist or their upload
 * succeeds.
 */
package com.dalnonia.transfer.line.mine

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.dalnonia.network.gson.BaseResult
import com.dalnonia.transfer.line.R
import com.dalnonia.transfer.line.common.base.BasePageActivity
import com.dalnonia.transfer.line.common.widget.TopBackBar
import unnamed.AppLogger
import unnamed.ApiService
import unnamed.EmailValidator
import unnamed.NetworkChecker
import unnamed.ResultCallback
import unnamed.TaskExecutor
import unnamed.TicketIdProvider

class FeedbackActivity : BasePageActivity() {

    private lateinit var emailEdit: EditText
    private lateinit var contentEdit: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        val topBar = findViewById<TopBackBar>(R.id.feedback_top_bar)
        topBar.setTitle(getString(R.string.feedback))
        topBar.setOnTopBarListener(object : TopBackBar.OnTopBarListener {
            override fun onBack() {
                onBackPressed()
            }
        })
        emailEdit = findViewById(R.id.feedback_email_et)
        contentEdit = findViewById(R.id.feedback_content_et)
        val countTv = findViewById<TextView>(R.id.feedback_count_tv)
        // The length hint starts hidden and is hidden again on each submit, so it appears only
        // after an attempt that is too short.
        countTv.visibility = View.GONE
        findViewById<Button>(R.id.feedback_submit_btn).setOnClickListener {
            countTv.visibility = View.GONE
            if (!NetworkChecker.isConnected(this)) {
                showToastText(getString(R.string.qr_net_error_text))
                return@setOnClickListener
            }
            val email = emailEdit.text.toString().trim()
            // Content is not trimmed here, so leading and trailing spaces count toward the
            // 15-character minimum: 10 letters followed by 5 spaces passes.
            val content = contentEdit.text.toString()
            if (!EmailValidator.isValid(email)) {
                showToast(R.string.recover_way1_input_email)
                return@setOnClickListener
            }
            if (TextUtils.isEmpty(content.trim())) {
                showToast(R.string.feedback_content_empty)
                return@setOnClickListener
            }
            if (content.length < 15) {
                countTv.visibility = View.VISIBLE
                return@setOnClickListener
            }
            showDefaultLoading()
            // The ticket id from TicketIdProvider goes into the subject, and the loading dialog
            // stays up until a callback dismisses it.
            submitFeedback(email, content, TicketIdProvider.instance().nextId(this))
        }
    }

    private fun submitFeedback(email: String, content: String, ticketId: Int) {
        ApiService.instance().setBaseUrl("https://integrated.support-desk.example", false)
        TaskExecutor.instance().execute {
            val map = LinkedHashMap<String, Any>()
            map["product_id"] = 4655
            map["subject"] = "iCareFone-LINE-$ticketId"
            map["useremail"] = email
            map["content"] = content
            map["version"] = "1.1.2"
            map["system"] = "Android"
            ApiService.instance().post("/api/v1/ticket/feedback", map, object : ResultCallback {
                override fun onError(code: Int, msg: String?) {
                    runOnUiThread {
                        dismissLoading()
                        showToast(R.string.failed_text)
                    }
                }

                override fun onSuccess(bean: BaseResult?) {
                    runOnUiThread {
                        // A null result, or one whose isSuccess is false, counts as failure. Only
                        // a success goes on to the log upload, and the loading dialog stays up
                        // while it runs.
                        if (bean != null && bean.isSuccess) {
                            startLogUpload(email)
                        } else {
                            dismissLoading()
                            showToast(R.string.failed_text)
                        }
                    }
                }
            })
        }
    }

    private fun startLogUpload(email: String) {
        ApiService.instance().setBaseUrl("https://integrated.support-desk.example/", false)
        TaskExecutor.instance().execute {
            // A null or empty path means there are no logs to send, so the feedback is already
            // complete and the user is thanked without an upload.
            val logPath = AppLogger.packCrashLogs()
            if (TextUtils.isEmpty(logPath)) {
                runOnUiThread {
                    dismissLoading()
                    showToast(R.string.thanks_feed_back)
                    finish()
                }
                return@execute
            }

            val map = LinkedHashMap<String, Any>()
            map["product_id"] = 4655
            map["version"] = "1.1.2"
            map["useremail"] = email

            ApiService.instance().uploadFile(
                "api/v1/ticket/upload",
                logPath!!,
                map,
                object : ResultCallback {
                    // An upload failure ends the same way as a success, because the ticket has
                    // already been accepted.
                    override fun onError(code: Int, msg: String?) {
                        runOnUiThread {
                            dismissLoading()
                            showToast(R.string.thanks_feed_back)
                            finish()
                        }
                    }

                    override fun onSuccess(bean: BaseResult?) {
                        runOnUiThread {
                            dismissLoading()
                            showToast(R.string.thanks_feed_back)
                            finish()
                        }
                    }
                })
        }
    }
}
