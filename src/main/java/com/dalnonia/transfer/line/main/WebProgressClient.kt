/*
 * Drives the given ProgressBar from the WebView's load progress: below 100 the bar is shown at
 * that value, and at 100 it is hidden and reset to 0 for the next load.
 */
package com.dalnonia.transfer.line.main

import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar

/**
 * webView加载进度条
 */
class WebProgressClient(private val bar: ProgressBar) : WebChromeClient() {

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        if (newProgress < 100) {
            bar.visibility = View.VISIBLE
            bar.progress = newProgress
        } else {
            bar.visibility = View.GONE
            bar.progress = 0
        }
    }

}
