/*
 * Static success screen that inflates view_transfer_success into this layout at construction and
 * has no state or methods.
 */
package com.dalnonia.transfer.line.ios.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

import com.dalnonia.transfer.line.R

class TransferSuccessView(context: Context, attrs: AttributeSet?): LinearLayout(context, attrs) {

    init {
        inflate(context, R.layout.view_transfer_success, this)
    }
}
