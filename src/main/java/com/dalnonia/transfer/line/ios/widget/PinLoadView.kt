/*
 * Custom linear layout that shows either a PIN code or a failure state in the same place. The
 * owner calls setPinCode on success or setFailureStatus with a LoadStatus on failure. Each call
 * sets the visibility of the same five child views, so only the views for that state are visible,
 * and logs a Pin_state event. Tapping refresh forwards to the callback given to
 * setOnRefreshCallback. Tapping copy puts the PIN currently shown onto the clipboard.
 */
package com.dalnonia.transfer.line.ios.widget

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.dalnonia.transfer.line.R
import com.dalnonia.transfer.line.mine.FeedbackActivity

import unnamed.EventTracker
import unnamed.LoadStatus
import unnamed.SpanUtil

class PinLoadView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private lateinit var statusImage: ImageView
    private lateinit var pinCodeText: TextView
    private lateinit var errorText: TextView
    private lateinit var refreshButton: TextView
    private lateinit var copyButton: TextView


    /**
     * Stays null until setOnRefreshCallback is called; because of the safe call, refresh taps
     * before that do nothing.
     */
    private var refreshCallback: RefreshCallback? = null

    init {
        // Inflates view_pin_load with this layout as its parent, so the returned view is this
        // layout and the lookups below find the new children.
        val view = inflate(context, R.layout.view_pin_load, this)
        statusImage = view.findViewById(R.id.pin_status_iv)
        pinCodeText = view.findViewById(R.id.pin_code_tv)
        errorText = view.findViewById(R.id.pin_error_tv)
        refreshButton = view.findViewById(R.id.pin_refresh_btn)
        copyButton = view.findViewById(R.id.pin_copy_btn)

        refreshButton.setOnClickListener {
            refreshCallback?.onRefresh()
        }

        copyButton.setOnClickListener {
            val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The PIN is read from pinCodeText when the button is tapped, so it always matches the
            // latest setPinCode; setPinCode is the only method here that makes the copy button
            // visible.
            val clipData = ClipData.newPlainText("pin", pinCodeText.text)
            clipboardManager.setPrimaryClip(clipData)
            Toast.makeText(context, context.getString(R.string.pin_copy_success_text), Toast.LENGTH_SHORT).show()
            EventTracker.trackEvent(context, "Login_LINE", "save_number", "")
        }
    }

    /**
     * Success state: hides the icon, the error text and refresh, and shows the PIN and copy.
     * Because every child's visibility is set, this fully replaces an earlier failure state.
     */
    fun setPinCode(pin: String) {
        statusImage.visibility = View.GONE
        pinCodeText.text = pin
        pinCodeText.visibility = View.VISIBLE
        errorText.visibility = View.GONE
        refreshButton.visibility = View.GONE
        copyButton.visibility = View.VISIBLE
        EventTracker.trackEvent(context, "Login_LINE", "Pin_state", "success")
    }

    /**
     * Each handled status shows the icon, the red error text and the refresh button, and hides the
     * PIN and copy, so it fully replaces a shown PIN. The statuses differ only in icon, message,
     * button label and event label. Any other LoadStatus value falls into the empty else branch
     * and leaves the views unchanged.
     */
    fun setFailureStatus(status: LoadStatus) {
        when (status) {
            LoadStatus.INVALID -> {
                statusImage.setImageResource(R.mipmap.qr_invalid_icon)
                statusImage.visibility = View.VISIBLE
                pinCodeText.visibility = View.GONE
                errorText.text = context.getString(R.string.pin_invalid_text)
                errorText.setTextColor(context.resources.getColor(R.color.failed_text_color))
                errorText.visibility = View.VISIBLE
                refreshButton.text = context.getString(R.string.refresh_text)
                refreshButton.visibility = View.VISIBLE
                copyButton.visibility = View.GONE
                EventTracker.trackEvent(context, "Login_LINE", "Pin_state", "invalid")
            }
            LoadStatus.FAILURE -> {
                statusImage.setImageResource(R.mipmap.qr_failure_icon)
                statusImage.visibility = View.VISIBLE
                pinCodeText.visibility = View.GONE
                errorText.setTextColor(context.resources.getColor(R.color.failed_text_color))
                // For FAILURE the message is set through SpanUtil instead of errorText.text, with
                // the feed_back string marked as the clickable part of pin_failure_text. This
                // inline span opens FeedbackActivity but logs no event, unlike FeedbackSpan.
                val feedback = context.getString(R.string.feed_back)
                val feedbackText = context.getString(R.string.pin_failure_text)
                val feedbackSpan: ClickableSpan = object : ClickableSpan() {
                    override fun onClick(view: View) {
                        context.startActivity(Intent(context, FeedbackActivity::class.java))
                    }
                }
                SpanUtil.setClickableSpans(context, feedbackText, arrayOf(feedback), arrayOf(feedbackSpan), errorText)
                errorText.visibility = View.VISIBLE
                refreshButton.text = context.getString(R.string.refresh_text)
                refreshButton.visibility = View.VISIBLE
                copyButton.visibility = View.GONE
                EventTracker.trackEvent(context, "Login_LINE", "Pin_state", "failure")
            }
            LoadStatus.NETERROR -> {
                statusImage.setImageResource(R.mipmap.qr_net_error_icon)
                statusImage.visibility = View.VISIBLE
                pinCodeText.visibility = View.GONE
                errorText.text = context.getString(R.string.qr_net_error_text)
                errorText.setTextColor(context.resources.getColor(R.color.failed_text_color))
                errorText.visibility = View.VISIBLE
                // Network errors label the button with retry_text and the other two states use
                // refresh_text; both labels trigger the same onRefresh callback.
                refreshButton.text = context.getString(R.string.retry_text)
                refreshButton.visibility = View.VISIBLE
                copyButton.visibility = View.GONE
                EventTracker.trackEvent(context, "Login_LINE", "Pin_state", "neterror")
            }
            else -> {}
        }
    }

    /**
     * Replaces any earlier callback, because only one is kept.
     */
    fun setOnRefreshCallback(callback: RefreshCallback) {
        refreshCallback = callback
    }

    /**
     * Implemented by the owner to load the PIN again when the refresh or retry button is tapped.
     */
    interface RefreshCallback {
        fun onRefresh()
    }
}
