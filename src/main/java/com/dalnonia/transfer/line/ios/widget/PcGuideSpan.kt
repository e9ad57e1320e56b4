/*
 * Clickable text span that, when tapped, opens PcGuideActivity from the context it was built with;
 * unlike FeedbackSpan, it logs no tracking event.
 */
package com.dalnonia.transfer.line.ios.widget

import android.content.Context
import android.content.Intent
import android.text.style.ClickableSpan
import android.view.View

import com.dalnonia.transfer.line.ios.ui.PcGuideActivity

class PcGuideSpan(private val context: Context): ClickableSpan() {
    override fun onClick(view: View) {
        val intent = Intent(context, PcGuideActivity::class.java)
        context.startActivity(intent)
    }
}
