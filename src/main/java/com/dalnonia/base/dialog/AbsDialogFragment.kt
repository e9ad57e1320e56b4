/*
 * Provides a dialog fragment template in which a subclass supplies a layout resource or a fallback
 * view, plus a bindView hook. Window look comes from overridable properties: gravity, width,
 * height, dim and animation. onCreateView builds and binds the view. onViewCreated applies
 * outside-touch cancelling and the animation, and onStart applies the transparent background,
 * size, dim and gravity each time the dialog starts.
 */
package com.dalnonia.base.dialog

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AppCompatDialogFragment

/**
 * base dialog
 *
 */
abstract class AbsDialogFragment : AppCompatDialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The resize mode shrinks the dialog window when the soft keyboard opens.
        dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        var view: View? = null
        // A layout id of 0 or less skips inflation and uses createDefaultView, and bindView may
        // then get null.
        if (getLayoutRes() > 0) {
            view = inflater.inflate(getLayoutRes(), container, false)
        }
        if (null == view) {
            view = createDefaultView()
        }
        bindView(view)
        return view
    }

    abstract fun bindView(view: View?)
    abstract fun getLayoutRes(): Int
    abstract fun createDefaultView(): View?

    override fun onStart() {
        super.onStart()
        val window = dialog!!.window
        if (null != window) {
            // The transparent window background lets the layout's own background and shape show.
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val lp = window.attributes
            // Only positive sizes are used as given, so 600 stays 600 px, while MATCH_PARENT (-1)
            // and WRAP_CONTENT (-2) both end up as WRAP_CONTENT.
            lp.width = if (widthParam > 0) widthParam else ViewGroup.LayoutParams.WRAP_CONTENT
            lp.height = if (heightParam > 0) heightParam else ViewGroup.LayoutParams.WRAP_CONTENT
            lp.dimAmount = dimAmount
            lp.gravity = gravity
            window.attributes = lp
        }
    }

    open val gravity: Int
        get() = Gravity.CENTER

    open val widthParam: Int
        get() = ViewGroup.LayoutParams.WRAP_CONTENT

    open val heightParam: Int
        get() = ViewGroup.LayoutParams.WRAP_CONTENT

    /**
     * A value of 0 means the window keeps its default animations.
     */
    open val animationRes: Int
        get() = 0

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val dialog = dialog
        dialog!!.setCanceledOnTouchOutside(isCanceledOnTouchOutside())
        if (dialog.window != null) {
            if (animationRes > 0) {
                dialog.window!!.setWindowAnimations(animationRes)
            }
        }
    }

    /**
     * Dim level behind the dialog, applied in onStart, where 0 means no dimming.
     */
    open val dimAmount = 0.2f

    /**
     * Dialog是否可用点击空白区域关闭
     * @return [true] 点击关闭  [false] 不可点击关闭
     */
    open fun isCanceledOnTouchOutside(): Boolean {
        return true
    }
}
