/*
 * Shows the in-progress receive screen. Each construction loads the gear image with Glide and logs
 * "start receive" through AppLogger.
 */
package com.dalnonia.transfer.line.android.ui.receive

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.dalnonia.transfer.line.R
import unnamed.AppLogger

class ReceiveTransferView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    init {
        val view = inflate(context, R.layout.view_wifi_transferring, this)
        val logo = view.findViewById<ImageView>(R.id.gear_icon)
        // Glide loads the mipmap resource into the ImageView tied to this view's context.
        Glide.with(context).load(R.mipmap.gear_icon).into(logo)
        AppLogger.logAsync("start receive")
    }
}
