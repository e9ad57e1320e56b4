/*
 * Shows a remote guide page in a WebView under a top bar whose back button acts like the system
 * back key. A thin progress bar is added as a child of the WebView and handed to
 * ProgressWebChromeClient, which fills it while a page loads and hides it at 100.
 */
package com.dalnonia.transfer.line.common.connect

import android.annotation.SuppressLint
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import com.dalnonia.transfer.line.R
import com.dalnonia.transfer.line.common.base.BasePageActivity
import com.dalnonia.transfer.line.common.widget.TopBackBar

class OTGGuidePlayActivity : BasePageActivity() {
    private lateinit var webView: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.act_otg_guide_play)

        val guidePlayBar = findViewById<TopBackBar>(R.id.guide_play_topbar)
        guidePlayBar.setTitle(getString(R.string.usb_connect_title))
        guidePlayBar.setOnTopBarListener(object : TopBackBar.OnTopBarListener {
            override fun onBack() {
                onBackPressed()
            }

        })

        webView = findViewById(R.id.otg_guide_play_web)
        val bar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            // The height is 5 raw pixels rather than dp, so the strip looks thinner on denser
            // screens.
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 5)
            // ClipDrawable shows the colour from the start edge in proportion to its level, so the
            // filled width follows the bar's progress.
            progressDrawable = ClipDrawable(ColorDrawable(this@OTGGuidePlayActivity.resources.getColor(R.color.light_blue)), Gravity.START, ClipDrawable.HORIZONTAL)
        }
        webView.addView(bar)
        webView.settings.run {
            useWideViewPort = true
            loadWithOverviewMode = true
            domStorageEnabled = true
            pluginState = WebSettings.PluginState.ON
            javaScriptEnabled = true
            setSupportZoom(false)
            builtInZoomControls = false
            blockNetworkImage = false
            // A cached copy is used whenever one exists, even if it is stale; the network is used
            // only on a cache miss.
            cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        }
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                    view: WebView,
                    url: String
            ): Boolean {
                // Each link is loaded back into this same WebView and true is returned, so tapped
                // links stay inside this activity instead of opening another app.
                webView.loadUrl(url)
                return true
            }
        }

        webView.webChromeClient = ProgressWebChromeClient(bar)

        webView.loadUrl("https://www.youtube.com/watch?v=LzSOUe9NSwU")
    }

    override fun onDestroy() {
        super.onDestroy()
        webView.destroy()
    }
}
