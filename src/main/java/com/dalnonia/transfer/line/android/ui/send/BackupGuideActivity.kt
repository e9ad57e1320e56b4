/*
 * Guides the user before a backup: the next button checks that data access has been granted and
 * then moves to WifiGuideActivity, and a second button launches an external app by its package id.
 * On API 30 and above, a grant is remembered by saving the result's data under the "wifiData" key
 * through PermissionHelper. readData on that key then decides whether the explanation dialog is
 * needed again. Older versions go through permissionHelper.requestPermission instead.
 */
package com.dalnonia.transfer.line.android.ui.send

import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.dalnonia.base.dialog.BaseDialog
import com.dalnonia.transfer.line.R
import com.dalnonia.transfer.line.android.ui.BasePermissionActivity
import com.dalnonia.transfer.line.android.ui.WifiGuideActivity
import com.dalnonia.transfer.line.common.widget.TopBackBar
import unnamed.AppPackageHelper
import unnamed.PermissionHelper

class BackupGuideActivity : BasePermissionActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_wifi_backup)

        initView()
    }

    fun initView() {
        findViewById<TopBackBar>(R.id.backup_guide_topbar).apply {
            setTitle(getString(R.string.backup_title))
            setOnTopBarListener(object : TopBackBar.OnTopBarListener {
                override fun onBack() = onBackPressed()
            })
        }

        findViewById<TextView>(R.id.backup_guide_next_btn).setOnClickListener {
            // On Android 11 (API 30) and up the stored-grant path is used. A null or empty stored
            // value counts as not yet granted, so the dialog is shown first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val wifiData = PermissionHelper.instance.readData(this, "wifiData")
                if (wifiData.isNullOrEmpty()) {
                    showPermissionDialog()
                } else {
                    navigateTo(WifiGuideActivity::class.java)
                }
            } else {
                // Below API 30 nothing is stored, and a denial just leaves the user on this
                // screen.
                permissionHelper.requestPermission(this) { granted, _ ->
                    if (granted) {
                        navigateTo(WifiGuideActivity::class.java)
                    }
                }
            }
        }

        findViewById<TextView>(R.id.go_backup_btn).setOnClickListener {
            val appID = "jp.naver.line.android"
            // When the package is missing the user gets a toast and stays here.
            if (AppPackageHelper.isInstalled(this, appID)) {
                AppPackageHelper.openApp(this, appID)
            } else {
                showToastText(getString(R.string.uninstall_tips))
            }
        }
    }

    fun showPermissionDialog() {
        val view = View.inflate(this, R.layout.dialog_permission_data, null)
        val dialog = BaseDialog.Builder(this).setView(view).build()

        view.findViewById<TextView>(R.id.permission_cancel_btn).setOnClickListener {
            dialog.dismiss()
        }

        view.findViewById<TextView>(R.id.permission_agree_btn).setOnClickListener {
            dialog.dismiss()
            // Only a granted result navigates and stores intent?.data, which is the value the
            // next-button check reads back later.
            permissionHelper.startWithResult({ granted, intent ->
                if (granted) {
                    navigateTo(WifiGuideActivity::class.java)
                    PermissionHelper.instance.saveData(this, intent?.data, "wifiData")
                }
            })
        }
        dialog.show()
    }

}
