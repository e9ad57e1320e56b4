/*
 * Drives a progress bar from WebView load progress: below 100 the bar is shown at that value, and
 * at 100 it is hidden and reset to 0, ready for the next load.
 */
package com.dalnonia.transfer.line.common.connect

import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar

class ProgressWebChromeClient( private val progressBar:ProgressBar) : WebChromeClient() {
    override fun onProgressChanged(view: WebView, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        if (newProgress < 100) {
            progressBar.visibility = View.VISIBLE
            progressBar.progress = newProgress
        } else {
            progressBar.visibility = View.GONE
            progressBar.progress = 0
        }
    }
}
