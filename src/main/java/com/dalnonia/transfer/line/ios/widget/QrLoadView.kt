/*
 * Custom layout that shows the loading and failure states while a QR code is being fetched. The
 * owner calls setStatus with a LoadStatus. Each handled value changes the icon, the message text
 * and its color, and the retry button's label and visibility, and logs a QR_state event. Tapping
 * the retry button forwards to the callback given to setOnRetryCallback.
 */
package com.dalnonia.transfer.line.ios.widget

import android.content.Context
import android.content.Intent
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.dalnonia.transfer.line.R
import com.dalnonia.transfer.line.mine.FeedbackActivity

import unnamed.EventTracker
import unnamed.LoadStatus
import unnamed.SpanUtil

class QrLoadView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private lateinit var statusImage: ImageView
    private lateinit var messageText: TextView
    private lateinit var retryButton: TextView


    /**
     * Stays null until setOnRetryCallback is called; retry taps before that do nothing.
     */
    private var retryCallback: RetryCallback? = null

    init {
        val view = inflate(context, R.layout.view_qr_load, this)
        statusImage = view.findViewById(R.id.qr_load_iv)
        messageText = view.findViewById(R.id.qr_load_tv)
        retryButton = view.findViewById(R.id.qr_load_btn)

        retryButton.setOnClickListener {
            retryCallback?.onRetry()
        }
    }

    fun setOnRetryCallback(callback: RetryCallback) {
        retryCallback = callback
    }

    /**
     * Unlike PinLoadView, this view never hides its icon or message; only the retry button changes
     * visibility. Statuses other than the four handled ones leave the view as it was.
     */
    fun setStatus(status: LoadStatus) {
        when (status) {
            LoadStatus.LOADING -> {
                statusImage.setImageResource(R.mipmap.qr_loading_icon)
                messageText.text = context.getString(R.string.qr_loading_text)
                messageText.setTextColor(context.resources.getColor(R.color.text_content))
                // INVISIBLE rather than GONE keeps the button's space, so the layout does not
                // shift when a failure state shows the button again.
                retryButton.visibility = View.INVISIBLE
                EventTracker.trackEvent(context, "Login_LINE", "QR_state", "loading")
            }
            LoadStatus.INVALID -> {
                statusImage.setImageResource(R.mipmap.qr_invalid_icon)
                messageText.text = context.getString(R.string.qr_invalid_text)
                messageText.setTextColor(context.resources.getColor(R.color.failed_text_color))
                retryButton.text = context.getString(R.string.refresh_text)
                retryButton.visibility = View.VISIBLE
                EventTracker.trackEvent(context, "Login_LINE", "QR_state", "invalid")
            }
            // The FAILURE message gets a clickable feed_back link that opens FeedbackActivity. It
            // is set through SpanUtil instead of messageText.text.
            LoadStatus.FAILURE -> {
                statusImage.setImageResource(R.mipmap.qr_failure_icon)
                messageText.setTextColor(context.resources.getColor(R.color.failed_text_color))
                val feedback = context.getString(R.string.feed_back)
                val feedbackText = context.getString(R.string.qr_failure_text)
                val feedbackSpan: ClickableSpan = object : ClickableSpan() {
                    override fun onClick(view: View) {
                        context.startActivity(Intent(context, FeedbackActivity::class.java))
                    }
                }
                SpanUtil.setClickableSpans(context, feedbackText, arrayOf(feedback), arrayOf(feedbackSpan), messageText)
                retryButton.text = context.getString(R.string.refresh_text)
                retryButton.visibility = View.VISIBLE
                EventTracker.trackEvent(context, "Login_LINE", "QR_state", "failure")
            }
            LoadStatus.NETERROR -> {
                statusImage.setImageResource(R.mipmap.qr_net_error_icon)
                messageText.text = context.getString(R.string.qr_net_error_text)
                messageText.setTextColor(context.resources.getColor(R.color.failed_text_color))
                // Only network errors use retry_text; invalid and failure use refresh_text, and
                // every label calls the same onRetry.
                retryButton.text = context.getString(R.string.retry_text)
                retryButton.visibility = View.VISIBLE
                EventTracker.trackEvent(context, "Login_LINE", "QR_state", "neterror")
            }
            else -> {
            }
        }
    }

    /**
     * Implemented by the owner to load the QR code again.
     */
    interface RetryCallback {

        fun onRetry()
    }

}
