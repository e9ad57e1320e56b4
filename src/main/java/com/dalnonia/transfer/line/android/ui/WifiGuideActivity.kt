/*
 * Guide screen shown before a Wi-Fi Direct session, with a back bar and one start button. Tapping
 * the button asks PermissionHelper for Wi-Fi permissions. Once they are granted, it checks that
 * Wi-Fi and the GPS location provider are both on and shows a toast naming whichever is off.
 * Otherwise it moves on to a screen chosen by whether LoginManager has the device in sender mode.
 */
package com.dalnonia.transfer.line.android.ui

import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Bundle
import android.view.View
import android.widget.Button
import com.dalnonia.transfer.line.R
import com.dalnonia.transfer.line.android.ui.receive.HasLoginActivity
import com.dalnonia.transfer.line.android.ui.send.WifiScanActivity
import com.dalnonia.transfer.line.common.widget.TopBackBar
import unnamed.AppLogger
import unnamed.LoginManager

class WifiGuideActivity : BasePermissionActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_wifi_guide)
        initViews()
    }

    fun initViews() {
        val topBar = findViewById<TopBackBar>(R.id.wifi_guide_topbar)
        topBar.setTitle(getString(R.string.wifi_gudie_title))
        topBar.setOnTopBarListener(object : TopBackBar.OnTopBarListener {
            override fun onBack() {
                onBackPressed()
            }
        }) // 设置连接按钮点击事件
        val startConnectBtn = findViewById<Button>(R.id.btn_start_wifi_connect)
        // The clicked view is not used; the static handler receives the activity itself.
        startConnectBtn.setOnClickListener { v: View? -> onStartWifiConnectClick(this) }
    }

    companion object {
        private fun onStartWifiConnectClick(activity: WifiGuideActivity) {
            // Only the managers are captured; isWifiEnabled and the GPS provider state are read
            // later, when the permission result arrives.
            val wm = activity.getApplicationContext()
                .getSystemService(WIFI_SERVICE) as WifiManager
            val locationManager = activity.getSystemService(LOCATION_SERVICE) as LocationManager
            activity.permissionHelper.requestWifiPermissions(activity, object : (Boolean) -> Unit {
                override fun invoke(granted: Boolean) {
                    // A denied request does nothing: no toast, no log and no navigation.
                    if (granted) {
                        // Both-off is tested first so the user gets one combined message; for
                        // example, Wi-Fi off with GPS on falls through to the next branch and
                        // shows only wifi_disable.
                        if (!wm.isWifiEnabled && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            activity.showToastText(activity.getString(R.string.wifi_and_gps_disable))
                            AppLogger.logAsync("NO WIFI - GPS")
                        } else if (!wm.isWifiEnabled) {
                            activity.showToastText(activity.getString(R.string.wifi_disable))
                            AppLogger.logAsync("NO WIFI")
                        } else if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            activity.showToastText(activity.getString(R.string.gps_disable))
                            AppLogger.logAsync("NO GPS")
                        } else {
                            // Continues only when Wi-Fi is on and the GPS provider is on.
                            // The sender goes straight to WifiScanActivity, and the receiver goes
                            // to HasLoginActivity first.
                            if (LoginManager.instance.isSenderMode(activity)) {
                                activity.navigateTo(WifiScanActivity::class.java)
                            } else {
                                activity.navigateTo(HasLoginActivity::class.java)
                            }
                        }
                    }
                }
            })
        }
    }
}
