/*
 * Inflates a title bar layout into this FrameLayout, forwards taps on its back button to an
 * optional listener, and lets callers change the title text.
 */
package com.dalnonia.transfer.line.common.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import com.dalnonia.transfer.line.R

class TopBackBar(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {
    private var topBarListener: OnTopBarListener? = null
    private var titleView: TextView? = null
    interface OnTopBarListener {
        /**
         * 返回按钮被点击时的回调。
         */
        fun onBack()
    }

    fun setOnTopBarListener(listener: OnTopBarListener) {
        this.topBarListener = listener
    }

    fun setTitle(title: String) {
        titleView?.text = title
    }

    init {
        val view = inflate(context, R.layout.view_top_back_bar, this)
        // A tap with no listener registered is ignored; the listener is read at click time, so one
        // set after inflation still receives taps.
        view.findViewById<ImageButton>(R.id.topbar_back_ib).setOnClickListener {
            if (null != topBarListener) {
                topBarListener!!.onBack()
            }
        }
        titleView = view.findViewById(R.id.topbar_title_tv)
    }
}
