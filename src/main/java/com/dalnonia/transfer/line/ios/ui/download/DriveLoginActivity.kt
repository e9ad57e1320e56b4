/*
 * Sign-in screen. The button checks the typed e-mail and password, shows loading and asks DriveVM
 * for a token. The token arrives through tokenResult in onToken, which stores the e-mail and token
 * with LoginManager's store and in the Room account table, then opens the download screen. The
 * e-mail is kept in a field because onToken runs later and needs the address that was submitted.
 */
package com.dalnonia.transfer.line.ios.ui.download

import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.lifecycle.ViewModelProvider
import com.dalnonia.transfer.line.R
import com.dalnonia.transfer.line.common.base.BasePageActivity
import com.dalnonia.transfer.line.common.widget.TopBackBar
import com.dalnonia.transfer.line.ios.vm.DriveVM
import unnamed.AccountItem
import unnamed.EmailValidator
import unnamed.LoginManager
import unnamed.RoomRepoProvider

/**
 * Google account sign-in: a token for the e-mail is stored with the account, then the backup
 * download opens.
 */
class DriveLoginActivity : BasePageActivity() {

    private lateinit var driveVM: DriveVM
    /**
     * Set on each button press and read by onToken when the token result arrives.
     */
    private var email = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_drive_login)
        findViewById<TopBackBar>(R.id.drive_login_topbar).apply {
            setTitle(getString(R.string.drive_login_title))
            setOnTopBarListener(object : TopBackBar.OnTopBarListener {
                override fun onBack() {
                    onBackPressed()
                }
            })
        }
        driveVM = ViewModelProvider(this).get(DriveVM::class.java)
        // Observed with this activity's lifecycle, so onToken runs on the main thread and only
        // while the screen is alive.
        driveVM.tokenResult.observe(this) { onToken(it) }
        val emailEt = findViewById<EditText>(R.id.drive_login_email_et)
        val pwdEt = findViewById<EditText>(R.id.drive_login_pwd_et)
        findViewById<View>(R.id.drive_login_btn).setOnClickListener {
            // Trimmed before it is validated, sent and stored.
            email = emailEt.text.toString().trim()
            if (!EmailValidator.isValid(email)) {
                showToast(R.string.register_please_email_text)
                return@setOnClickListener
            }
            // A password of only spaces is refused, but the password sent below is the untrimmed
            // text.
            if (pwdEt.text.isBlank()) {
                showToast(R.string.drive_login_please_pwd_text)
                return@setOnClickListener
            }
            showDefaultLoading()
            val store = LoginManager.store()
            val mid = store.mid(this)
            // A saved registration signs in with its e-mail and code in place of the password.
            if (!store.email(this).isNullOrEmpty() && !store.code(this).isNullOrEmpty()) {
                // The typed password must still be non-blank to reach this call, yet it is not
                // passed on this path.
                driveVM.requestToken2(this, email, mid, store.email(this), store.code(this))
            } else {
                driveVM.requestToken(this, email, mid, pwdEt.text.toString())
            }
        }
    }

    /** "101" or an empty token keeps this screen with a message. */
    private fun onToken(token: String?) {
        // Loading is hidden first, so it closes on both failure and success.
        dismissLoading()
        if (token.isNullOrEmpty() || token == "101") {
            showToast(R.string.drive_login_failed)
            return
        }
        LoginManager.store().saveAccountId(this, email)
        LoginManager.store().saveAccountToken(this, token)
        // The row is skipped when RoomRepoProvider.get() returns null, while the store above is
        // still updated. Signing in again with the same e-mail replaces the row, with the name
        // left null.
        RoomRepoProvider.get()?.dao()?.insert(AccountItem(email, null, token, System.currentTimeMillis()))
        navigateTo(DownLoadActivity::class.java)
        // Finishing keeps back navigation from the download screen from returning here.
        finish()
    }
}
