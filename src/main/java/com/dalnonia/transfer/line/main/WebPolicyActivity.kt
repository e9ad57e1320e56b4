/*
 * Shows a web page inside the app, taking its address and title from the launching Intent's "url"
 * and "title" extras, and closes at once when no address is given. onCreate wires the back button
 * and builds a thin horizontal progress bar inside the WebView. It hands that bar to
 * WebProgressClient, which updates it as pages load, and the WebViewClient loads every followed
 * link in this same WebView. The webView field is set in onCreate and released in onDestroy.
 */
package com.dalnonia.transfer.line.main

import android.annotation.SuppressLint
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import com.dalnonia.base.component.BaseActivity
import com.dalnonia.transfer.line.R

/**
 * 使用WebView来显示隐私政策等内容
 */
class WebPolicyActivity : BaseActivity(), View.OnClickListener {

    /**
     * Assigned in onCreate before the url check, so onDestroy can destroy it even when the
     * activity finishes early for a missing url.
     */
    private lateinit var webView: WebView

    override fun onClick(v: View?) {
        v ?: return
        when (v.id) {
            R.id.policy_top_back -> onBackPressed()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_policy_web)
        val topBack = findViewById<ImageButton>(R.id.policy_top_back)
        topBack.setOnClickListener(this)
        val topTitleTv = findViewById<TextView>(R.id.policy_top_title_tv)
        webView = findViewById(R.id.policy_web_view)
        val title = intent.getStringExtra("title")
        val url = intent.getStringExtra("url")
        // A null or empty url ends the activity, and the return stops the rest of the setup from
        // running on a closing screen.
        if (url.isNullOrEmpty()) {
            finish()
            return
        }
        topTitleTv.text = title
        val progressBar = ProgressBar(
            this, null,
            android.R.attr.progressBarStyleHorizontal
        )
        // The height of 5 is in raw pixels, since LayoutParams takes pixel sizes, and the bar
        // spans the WebView's full width.
        val progressParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 5
        )
        progressBar.layoutParams = progressParams
        // With HORIZONTAL and START, ClipDrawable shows the colour from the left in proportion to
        // the bar's level, so a progress of 40 out of the default maximum of 100 fills the left 40
        // percent.
        progressBar.progressDrawable = ClipDrawable(
            ColorDrawable(resources.getColor(R.color.light_blue)),
            Gravity.START, ClipDrawable.HORIZONTAL
        )
        webView.addView(progressBar)

        val webSettings = webView.settings
        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true
        webSettings.domStorageEnabled = true
        webSettings.pluginState = WebSettings.PluginState.ON
        //启用js
        webSettings.javaScriptEnabled = true
        webSettings.setSupportZoom(false)
        // 关闭WEB自带的缩放工具栏
        webSettings.builtInZoomControls = false
        webSettings.blockNetworkImage = false
        // 设置缓存工作方式
        webSettings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                webView.loadUrl(url)
                //返回值是true的时候控制去WebView打开，为false调用系统浏览器或第三方浏览器
                return true
            }
        }
        webView.webChromeClient = WebProgressClient(progressBar)
        webView.loadUrl(url)
    }

    override fun onDestroy() {
        super.onDestroy()
        webView.destroy()
    }

}
