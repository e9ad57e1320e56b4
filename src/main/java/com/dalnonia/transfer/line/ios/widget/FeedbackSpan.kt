/*
 * Clickable text span that, when tapped, opens FeedbackActivity from the context it was built with
 * and then logs a transfer_feedback event under Transfer_backup.
 */
package com.dalnonia.transfer.line.ios.widget

import android.content.Context
import android.content.Intent
import android.text.style.ClickableSpan
import android.view.View

import com.dalnonia.transfer.line.mine.FeedbackActivity

import unnamed.EventTracker

class FeedbackSpan(private val context: Context): ClickableSpan() {
    override fun onClick(view: View) {
        val intent = Intent(context, FeedbackActivity::class.java)
        context.startActivity(intent)
        EventTracker.trackEvent(context, "Transfer_backup", "transfer_feedback", "")
    }
}
