/*
 * Hosts one send session as three fragments, kept as fields and swapped into a single container:
 * progress, success and failure. TransferFragment and FailFragment both report through one
 * TransferCallback, which moves between the screens. The finished flag is set on success and
 * cleared on retry, and it stops later errors or a disconnect from replacing the success screen.
 * Both the back key and the top-bar back ask for confirmation before leaving to MainActivity.
 */
package com.dalnonia.transfer.line.android.ui.send

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dalnonia.base.dialog.BaseDialog
import com.dalnonia.transfer.line.R
import com.dalnonia.transfer.line.android.ui.BasePermissionActivity
import com.dalnonia.transfer.line.android.ui.WifiGuideActivity
import com.dalnonia.transfer.line.common.widget.TopBackBar
import com.dalnonia.transfer.line.main.MainActivity
import unnamed.PermissionHelper
import unnamed.TransferCallback
import unnamed.TransferError

class TransferActivity : BasePermissionActivity() {

    /**
     * True only between onSuccess and the next onRetry.
     */
    private var finished = false
    private val transferFragment = TransferFragment()
    private val successFragment = SuccessFragment()
    private val failFragment = FailFragment()

    private val transferListener = object : TransferCallback {
        override fun onRetry() {
            showFragment(transferFragment)
            finished = false
        }

        override fun onNoPermission() {
            // Uses the same grant flow as the backup guide: a granted result opens
            // WifiGuideActivity and stores intent?.data under "wifiData" for later checks.
            permissionHelper.startWithResult({ granted, intent ->
                if (granted) {
                    navigateTo(WifiGuideActivity::class.java)
                    PermissionHelper.instance.saveData(this@TransferActivity, intent?.data, "wifiData")
                }
            })
        }

        override fun onError(errorCode: Int, freeSpace: Long?) {
            if (finished) return
            // The fields are set before the swap, so FailFragment's onViewCreated picks them up
            // when its view is created.
            failFragment.errorCode = errorCode
            failFragment.freeSpace = freeSpace
            showFragment(failFragment)
        }


        override fun onSuccess() {
            showFragment(successFragment)
            finished = true
        }
    }

    // Shows the disconnect error unless the transfer has already succeeded
    fun showDisconnectError() {
        if (finished) return
        // freeSpace is left as it was, since the DISCONNECT branch does not read it.
        failFragment.errorCode = TransferError.DISCONNECT.code()
        showFragment(failFragment)
    }

    fun showBackConfirmDialog() {
        val view = View.inflate(this, R.layout.dialog_wifi_receive_back, null)
        val dialog = BaseDialog.Builder(this).setView(view).build()

        view.findViewById<TextView>(R.id.btn_wifi_receive_back_no).setOnClickListener {
            dialog.dismiss()
        }

        view.findViewById<TextView>(R.id.btn_wifi_receive_back_yes).setOnClickListener {
            dialog.dismiss()
            navigateTo(MainActivity::class.java)
            finish()
        }
        dialog.show()
    }

    override fun onBackPressed() {
        showBackConfirmDialog()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display on for the whole activity, apart from the fragments' wake lock calls.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.act_wifi_transfer)
        findViewById<TopBackBar>(R.id.wifi_transfer_topbar).apply {
            setTitle(getString(R.string.transfer_data))
            setOnTopBarListener(object : TopBackBar.OnTopBarListener {
                override fun onBack() = onBackPressed()
            })
        }
        // Callbacks are attached before the first showFragment, so the transfer started in
        // TransferFragment.onViewCreated can already report back.
        transferFragment.setCallback(transferListener)
        failFragment.setCallback(transferListener)
        showFragment(transferFragment)
    }

    fun showFragment(fragment: Fragment) {
        // replace removes whichever fragment was showing. commitAllowingStateLoss lets a callback
        // that arrives after onSaveInstanceState swap screens without throwing, though that change
        // may then not be restored.
        supportFragmentManager.beginTransaction()
            .replace(R.id.transfer_fragment_container, fragment)
            .commitAllowingStateLoss()
    }
}
