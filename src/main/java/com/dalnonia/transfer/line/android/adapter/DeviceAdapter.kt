/*
 * Binds Wi-Fi P2P devices to list rows. Each row shows the device name and either a formatted
 * status text or, for an invited peer, a spinning loading icon; connected peers get a selected row
 * and a highlight colour. Tapping a row asks WifiDirectManager to connect and logs the result to
 * analytics. Each bind builds a new rotation animator and ties it to the row through an
 * AttachAnimationListener kept in the row's tag.
 */
package com.dalnonia.transfer.line.android.adapter

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pManager
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dalnonia.transfer.line.R
import unnamed.Analytics
import unnamed.AppLogger
import unnamed.WifiDirectManager
import unnamed.WifiStatusFormatter

class DeviceAdapter(dataList: MutableList<WifiP2pDevice>?) :
    BaseQuickAdapter<WifiP2pDevice, BaseViewHolder>(R.layout.item_p2p_device, dataList) {
    override fun convert(helper: BaseViewHolder, device: WifiP2pDevice) {
        helper.getView<TextView>(R.id.tv_device_name).text = device.deviceName

        val statusTv: TextView = helper.getView<TextView>(R.id.tv_device_status)
        statusTv.text = WifiStatusFormatter.format(device.status)

        val statusLoad: ImageView = helper.getView<ImageView>(R.id.iv_connect_loading)
        // Rotates from the icon's current rotation to 360 degrees every 2000 ms, linear and
        // repeating forever. It is built even when the icon ends up hidden.
        val animator =
            ObjectAnimator.ofFloat(statusLoad, "rotation", 360f)
        animator.setDuration(2000)
        animator.setInterpolator(LinearInterpolator())
        animator.repeatCount = ValueAnimator.INFINITE

        //status 状态为 INVITED 时显示加载动画
        if (device.status == WifiP2pDevice.INVITED) {
            statusTv.visibility = View.GONE
            statusLoad.visibility = View.VISIBLE
        } else {
            statusTv.visibility = View.VISIBLE
            statusLoad.visibility = View.GONE

            // 判断当前item的状态来设置字体颜色和item背景
            if (device.status == WifiP2pDevice.CONNECTED) {
                // The selected state and colour are set in both branches because rows are
                // recycled; without the else, a reused row would keep the previous device's
                // highlight.
                helper.itemView.setSelected(true)
                //将默认字体颜色设置成当前选中状态字体颜色
                statusTv.setTextColor(context.getResources().getColor(R.color.light_blue))
            } else {
                helper.itemView.setSelected(false)
                //将item的字体颜色改回默认颜色
                statusTv.setTextColor(context.getResources().getColor(R.color.text_unselect))
            }
        }
        helper.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The click captures this bind's device, and each bind sets a new click listener,
                // so a tap always uses the row's current device.
                WifiDirectManager.instance.connect(
                    device,
                    object : WifiP2pManager.ActionListener {
                        override fun onSuccess() {
                            AppLogger.logAsync("wifi connect succeed")
                            Analytics.logEvent(
                                context,
                                "Android", "Android_Connect_Suc", ""
                            )
                        }

                        override fun onFailure(reason: Int) {
                            AppLogger.logAsync("wifi connect succeed")
                            // The failure reason code is sent as the event value, while the
                            // success event sends an empty string.
                            Analytics.logEvent(
                                context,
                                "Android",
                                "Android_Connect_Fail",
                                reason.toString()
                            )
                        }
                    })
            }
        })
        // Starts the spinner when the row is attached and cancels it on detach, so recycled or
        // off-screen rows do not keep animating. A rebind replaces the row's earlier listener.
        (helper.itemView.tag as? AttachAnimationListener)?.let { helper.itemView.removeOnAttachStateChangeListener(it) }
        // Keeping the listener in the tag is what lets the next bind find and remove it.
        helper.itemView.tag = AttachAnimationListener(animator).also { helper.itemView.addOnAttachStateChangeListener(it) }
    }
}
