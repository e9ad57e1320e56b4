/*
 * Keeps the user from reaching WifiReceiveActivity until an app check and a storage-access step
 * have passed. The button first checks that the package passed to AppChecker.isInstalled is
 * installed. Below Android R it requests legacy storage permission. On R and later it looks for a
 * URI saved under the "wifiData" key. If none is saved, showPermissionDialog asks for an
 * intent-based permission and saves the returned URI, so later taps can go straight to the receive
 * screen.
 */
package com.dalnonia.transfer.line.android.ui.receive

import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.dalnonia.base.dialog.BaseDialog
import com.dalnonia.transfer.line.R
import com.dalnonia.transfer.line.android.ui.BasePermissionActivity
import com.dalnonia.transfer.line.common.widget.TopBackBar
import unnamed.AppChecker
import unnamed.UriStore

class HasLoginActivity : BasePermissionActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_has_login)
        val topBackBar = findViewById<TopBackBar>(R.id.has_login_topbar)
        topBackBar.setTitle(getString(R.string.has_login_title))
        topBackBar.setOnTopBarListener(object : TopBackBar.OnTopBarListener {
            override fun onBack() {
                onBackPressed()
            }
        })
        findViewById<Button>(R.id.btn_has_login).setOnClickListener {
            // If the package is missing, only a toast is shown and no permission is requested.
            if (AppChecker.isInstalled(this, "jp.naver.line.android")) {
                // VERSION_CODES.R is API 30, so a device on API 29 takes the legacy branch and one
                // on API 30 takes the stored-URI branch.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    permissionHelper.requestLegacyStoragePermission(this@HasLoginActivity) { permission, grantResults ->
                        if (permission) {
                     navigateTo(WifiReceiveActivity::class.java)
                        }
                    }
                } else {
                    // An empty string and null both count as no saved grant and open the dialog;
                    // any other stored value navigates directly.
                    when (UriStore.read(this, "wifiData")) {
                        "", null -> {
                            showPermissionDialog()
                        }

                        else -> {
                            navigateTo(WifiReceiveActivity::class.java)
                        }
                    }
                }
            } else {
                showToastText(getString(R.string.uninstall_tips))
            }
        }
    }

    /**
     * Cancel only dismisses the dialog. Agree dismisses it, then splits on the same version check
     * as the button handler.
     */
    fun showPermissionDialog() {
        val dialogView = View.inflate(this, R.layout.dialog_permission_data, null)
        val dialog = BaseDialog.Builder(this).setView(dialogView).build()
        dialogView.findViewById<TextView>(R.id.permission_cancel_btn).setOnClickListener { dialog.dismiss() }
        dialogView.findViewById<TextView>(R.id.permission_agree_btn).setOnClickListener {
            dialog.dismiss()
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                permissionHelper.requestLegacyStoragePermission(this@HasLoginActivity) { permission, grantResults ->
                    if (permission) {
                        navigateTo(WifiReceiveActivity::class.java)
                    }
                }
            } else {
                // The callback's intent data is written under "wifiData", the key the button
                // handler reads on later taps.
                permissionHelper.requestIntentPermission { permission, intent ->
                    if (permission) {
                        navigateTo(WifiReceiveActivity::class.java)
                        UriStore.write(this, intent?.data, "wifiData")
                    } else {
                        // Nothing is stored on refusal, so the next tap on R and later shows this
                        // dialog again.
                        showToast(R.string.no_Android_uri_permission)
                    }
                }
            }
        }
        dialog.showDialog()
    }


}
