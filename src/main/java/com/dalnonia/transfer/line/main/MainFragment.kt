/*
 * Shows the home screen's three transfer choices and an animated ripple around an icon. Each
 * choice opens its own activity and then logs an analytics event. The fragment itself is the click
 * listener for all three buttons, and onClick dispatches on the id of the clicked view.
 */
package com.dalnonia.transfer.line.main

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.dalnonia.base.component.BaseFragment
import com.dalnonia.transfer.line.R
import com.dalnonia.transfer.line.android.ui.WifiTypeActivity
import com.dalnonia.transfer.line.common.widget.RippleView
import com.dalnonia.transfer.line.ios.ui.ChooseActivity
import unnamed.Analytics
import unnamed.TextGradientHelper

class MainFragment : BaseFragment(), View.OnClickListener {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(R.layout.fmt_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val transferToIosView = view.findViewById<LinearLayout>(R.id.btn_transfer_to_ios)
        transferToIosView.setOnClickListener(this)
        val mainOtherBtn = view.findViewById<LinearLayout>(R.id.btn_main_other)
        mainOtherBtn.setOnClickListener(this)
        val transferToAndroidView = view.findViewById<LinearLayout>(R.id.btn_transfer_to_android)
        transferToAndroidView.setOnClickListener(this)
        val otherTv = view.findViewById<TextView>(R.id.main_other_tv)
        // Uses the same gradient helper that MainActivity applies to selected tab titles.
        TextGradientHelper.applyGradient(requireContext(), otherTv)
        val rippleView = view.findViewById<RippleView>(R.id.ripple_change)
        // Sets the image drawn at the ripple's centre before the animation starts.
        rippleView.setRippleCenter(R.mipmap.line_icon)
        rippleView.startAnimations()
    }

    override fun onClick(view: View?) {
        // A null view or any other id matches no branch and does nothing. Each branch starts its
        // activity first, then logs its event under the Home_page category.
        when (view?.id) {
            R.id.btn_transfer_to_ios -> {
                startActivity(Intent(context, ChooseActivity::class.java))
                Analytics.logEvent(context, "Home_page", "Android_to_iOS_click", "")
            }
            R.id.btn_transfer_to_android -> {
                startActivity(Intent(context, WifiTypeActivity::class.java))
                Analytics.logEvent(context, "Home_page", "Android_to_Android_click", "")
            }
            R.id.btn_main_other -> {
                startActivity(Intent(context, OtherActivity::class.java))
                Analytics.logEvent(context, "Home_page", "main_other_click", "")
            }
        }
    }
}
