/*
 * Lets the user enter a redeem code and opens it as a web page. The trimmed code is appended to a
 * Google Play redeem address and passed to WebNavigator with the redeem title. A second link opens
 * a fixed page that explains how to redeem.
 */
package com.dalnonia.transfer.line.mine

import android.os.Bundle
import android.text.TextUtils
import android.widget.EditText
import android.widget.TextView
import com.dalnonia.transfer.line.R
import com.dalnonia.transfer.line.common.base.BasePageActivity
import com.dalnonia.transfer.line.common.widget.TopBackBar
import unnamed.WebNavigator

class RedeemCodeActivity : BasePageActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_redeem_code)
        initViews()
    }

    private fun initViews() {
        val topBar = findViewById<TopBackBar>(R.id.redeem_code_top_bar)
        topBar.setTitle(getString(R.string.redeem_text))
        topBar.setOnTopBarListener(object : TopBackBar.OnTopBarListener {
            override fun onBack() {
                onBackPressed()
            }
        })
        val codeEdit: EditText = findViewById(R.id.redeem_code_et)
        findViewById<TextView>(R.id.redeem_submit_btn).setOnClickListener {
            // 去google play 去兑换
            val code = codeEdit.text.toString().trim()
            // Empty or whitespace-only input does nothing and shows no message.
            if (TextUtils.isEmpty(code)) {
                return@setOnClickListener
            }
            // Because the code is trimmed before the check, an entry of "  ABC  " produces
            // code=ABC.
            val redeemUrl = "https://play.google.com/redeem?code=" + code
            WebNavigator.openUrl(this@RedeemCodeActivity, redeemUrl, getString(R.string.redeem_text))
        }
        findViewById<TextView>(R.id.redeem_how_tv).setOnClickListener {
            WebNavigator.openUrl(
                this@RedeemCodeActivity,
                "https://www.app-vendor.example/line-transfer-sales-promotion.html",
                getString(R.string.redeem_text)
            )
        }
    }
}
