/*
 * Failure screen whose two messages each contain a link. In the feedback text the
 * transfer_ios_failed2 string becomes a FeedbackSpan that opens the feedback screen. In the
 * download text the desk string becomes a PcGuideSpan that opens the PC guide. Everything is set
 * up once in init, and the view has no methods for changing it later.
 */
package com.dalnonia.transfer.line.ios.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView

import com.dalnonia.transfer.line.R

import unnamed.SpanUtil

class TransferFailedView(context: Context, attrs: AttributeSet?): LinearLayout(context, attrs) {

    init {
        val view = inflate(context, R.layout.view_transfer_failed, this)
        val feedbackTextView = view.findViewById<TextView>(R.id.transfer_failed_feedback_text)
        val feedbackText = context.getString(R.string.transfer_ios_failed1)
        val feedback = context.getString(R.string.transfer_ios_failed2)
        val feedbackSpan = FeedbackSpan(context)
        // The parts array and the spans array are parallel, with one span for each linked part.
        SpanUtil.setClickableSpans(context, feedbackText, arrayOf(feedback), arrayOf(feedbackSpan), feedbackTextView)

        val downloadTextView = view.findViewById<TextView>(R.id.transfer_failed_download_text)
        val downloadText = context.getString(R.string.transfer_ios_failed_download_text)
        val download = context.getString(R.string.transfer_ios_failed_download_desk_text)
        val pcGuideSpan = PcGuideSpan(context)
        SpanUtil.setClickableSpans(context, downloadText, arrayOf(download), arrayOf(pcGuideSpan), downloadTextView)
    }

}
