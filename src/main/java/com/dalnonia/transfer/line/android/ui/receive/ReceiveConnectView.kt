/*
 * Shows a ripple animation and a status line for a Wi-Fi P2P connection. Callers pass
 * WifiP2pDevice status codes to updateStatus, which turns each code into a text and colour.
 */
package com.dalnonia.transfer.line.android.ui.receive

import android.content.Context
import android.net.wifi.p2p.WifiP2pDevice
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import com.dalnonia.transfer.line.R
import com.dalnonia.transfer.line.common.widget.RippleView

class ReceiveConnectView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    private var statusText: TextView?

    init {
        val view = inflate(context, R.layout.view_receive_connect, this)
        statusText = view.findViewById(R.id.tv_connect_status)
        // The animation starts when the view is constructed, before any status has been set.
        view.findViewById<RippleView>(R.id.ripple_wifi_connect).startAnimations()
    }

    /**
     * CONNECTED gives the success string in light blue and FAILED gives the failure string in red.
     * Every other code, such as INVITED or AVAILABLE, clears the text and sets it to black.
     */
    fun updateStatus(status: Int) {
        context?.let {
            when (status) {
                WifiP2pDevice.CONNECTED -> {
                    statusText?.text = context.getString(R.string.usb_connect_success)
                    statusText?.setTextColor(resources.getColor(R.color.light_blue))
                }

                WifiP2pDevice.FAILED -> {
                    statusText?.text = context.getString(R.string.usb_connect_failed)
                    statusText?.setTextColor(resources.getColor(R.color.text_red_color))
                }

                else -> {
                    statusText?.text = ""
                    statusText?.setTextColor(resources.getColor(R.color.black))
                }
            }
        }
    }

}
