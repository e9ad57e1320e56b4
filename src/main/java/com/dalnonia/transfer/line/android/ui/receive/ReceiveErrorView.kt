/*
 * Static error panel: it inflates view_wifi_transfer_error into this FrameLayout and holds no
 * state or callbacks.
 */
package com.dalnonia.transfer.line.android.ui.receive

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.dalnonia.transfer.line.R

class ReceiveErrorView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    init {
        inflate(context, R.layout.view_wifi_transfer_error, this)
    }

}
