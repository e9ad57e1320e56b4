/*
 * Shows a guide screen with a back bar and one instruction step whose clickable phrase asks
 * AppLauncher to open another app by its package id.
 */
package com.dalnonia.transfer.line.ios.ui.download

import android.os.Bundle
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView

import com.dalnonia.transfer.line.R
import com.dalnonia.transfer.line.common.base.BasePageActivity
import com.dalnonia.transfer.line.common.widget.TopBackBar

import unnamed.AppLauncher
import unnamed.SpanTextHelper

class ScanGuideActivity : BasePageActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_scan_guide)
        findViewById<TopBackBar>(R.id.scan_guide_topbar).apply {
            setTitle(getString(R.string.scan_guide_title_text))
            setOnTopBarListener(object : TopBackBar.OnTopBarListener {
                override fun onBack() {
                    onBackPressed()
                }
            })
        }
        val stepTv = findViewById<TextView>(R.id.scan_guide_tv1)
        // Unlike the QR login screen, the step text is not formatted with the phrase, so the step
        // string resource has to contain the click phrase for the link to line up.
        SpanTextHelper.setClickableText(this,
            getString(
                R.string.scan_guide_step_1
            ),
            arrayOf(getString(R.string.scan_guide_step_click_1)),
            arrayOf(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    // The package id is a fixed literal, and which app opens, or what happens when
                    // it is absent, is left to AppLauncher.
                    AppLauncher.openApp(this@ScanGuideActivity, "jp.naver.line.android")
                }
            }), stepTv)
    }
}
