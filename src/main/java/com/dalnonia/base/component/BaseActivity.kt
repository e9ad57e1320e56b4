/*
 * Provides a base activity that places every subclass layout inside a fixed shell layout and adds
 * shared helpers for loading dialogs, toasts, navigation and system bar colors. onCreate inflates
 * the shell and stores its content FrameLayout, and every setContentView overload then puts
 * content into that container. Activity results are passed down to all fragments and their nested
 * children. A back press is first given to child fragment back stacks, then to the activity's own
 * back stack. A single loadingDialog field tracks the loading dialog, and onDestroy closes it.
 */
package com.dalnonia.base.component

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import com.dalnonia.base.widget.progress.LoadingView
import unnamed.R
import unnamed.ToastUtils

open class BaseActivity : AppCompatActivity() {
    /**
     * Stays null until onCreate finds it in the shell, so a subclass must call super.onCreate
     * before setContentView, or resetContentLayout throws.
     */
    var contentLayout: FrameLayout? = null
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Keeps the last dialog created even after it is dismissed, so showing state is read through
     * isShowing.
     */
    private var loadingDialog: Dialog? = null

    /**
     * Works depth first, with a parent before its children: fragment A holding child B is called
     * as A, then B, then B's own children.
     */
    fun dispatchActivityResult(
        fragment: Fragment,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        fragment.onActivityResult(requestCode, resultCode, data)
        fragment.childFragmentManager.fragments.forEach { childFragment ->
            dispatchActivityResult(childFragment, requestCode, resultCode, data)
        }
    }

    override fun onBackPressed() {
        try {
            // Scans from the end of the list toward the start, and the first fragment whose child
            // manager pops an entry consumes the press. Any exception is printed and the press is
            // dropped.
            val fragments = supportFragmentManager.fragments
            if (fragments.size > 0) {
                for (i in fragments.size - 1 downTo 0) {
                    if (fragments[i].childFragmentManager.popBackStackImmediate()) {
                        return
                    }
                }
            }
            if (supportFragmentManager.popBackStackImmediate()) {
                return
            }
            super.onBackPressed()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The action bar and status bar are set up before super.onCreate, and the shell is
        // installed right after it.
        supportActionBar?.hide()
        setStatusBarLightMode(false)
        super.onCreate(savedInstanceState)
        // Calls the superclass directly, because this class's own override would try to clear
        // contentLayout while it is still null.
        super.setContentView(R.layout.layout_activity)
        contentLayout = findViewById(R.id.view_content)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes the loading dialog together with the activity, and drops what is still posted to
        // mainHandler, so none of it runs on the destroyed activity.
        dismissLoading()
        mainHandler.removeCallbacksAndMessages(null)
    }

    fun navigateTo(clz: Class<*>) {
        startActivity(Intent(this, clz))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Each top-level fragment and all its nested fragments receive the result through
        // dispatchActivityResult.
        supportFragmentManager.fragments.forEach { fragment ->
            dispatchActivityResult(fragment, requestCode, resultCode, data)
        }
    }

    override fun setContentView(layoutResID: Int) {
        // The content is inflated and attached into the cleared container, and onContentChanged is
        // called by hand because the window's own content is not replaced.
        LayoutInflater.from(this).inflate(layoutResID, resetContentLayout())
        onContentChanged()
    }

    override fun setContentView(view: View?) {
        resetContentLayout().addView(view)
        onContentChanged()
    }

    override fun setContentView(view: View?, params: ViewGroup.LayoutParams?) {
        resetContentLayout().addView(view, params)
    }

    fun setFullScreenLayout() {
        // Lets the layout extend under a transparent status bar; a later setStatusBarLightMode
        // call sets the bar color again.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.statusBarColor = Color.TRANSPARENT
    }

    fun resetContentLayout(): FrameLayout {
        // Removes old children without requesting a layout pass, and returns the same container
        // for the new content.
        contentLayout!!.removeAllViewsInLayout()
        return contentLayout!!
    }

    fun isLoadingShowing() = loadingDialog?.isShowing == true

    fun dismissLoading() {
        loadingDialog?.dismiss()
    }

    /**
     * 设置黑色状态栏图标
     */
    fun setStatusBarLightMode(darkMode: Boolean) {
        // True turns on light-bar appearance (dark icons) with a transparent bar, and false keeps
        // light icons on main_color. The navigation bar is set to white in both cases.
        ViewCompat.getWindowInsetsController(window.decorView)?.apply {
            isAppearanceLightStatusBars = darkMode
        }
        if (darkMode) {
            window.statusBarColor = resources.getColor(R.color.transparent)
        } else {
            window.statusBarColor = resources.getColor(R.color.main_color)
        }
        window.navigationBarColor = resources.getColor(R.color.white)
    }

    fun showLoading(text: String?, needBg: Boolean) {
        // Does nothing while a dialog is already showing, so repeated calls never stack dialogs.
        if (!isLoadingShowing()) {
            val dialogView = View.inflate(this, R.layout.dialog_loading, null)
            val layoutLoading = dialogView.findViewById<LinearLayout>(R.id.ll_loading)
            val tvLoading = dialogView.findViewById<TextView>(R.id.tv_loading)
            // Null or empty text falls back to the loading string.
            tvLoading.text = if (text.isNullOrEmpty()) getString(R.string.loading) else text
            if (needBg) {
                layoutLoading.background =
                    ResourcesCompat.getDrawable(resources, R.drawable.dialog_bg, null)
                tvLoading.setTextColor(resources.getColor(R.color.text_color))
            }
            val loadingView: LoadingView = dialogView.findViewById(R.id.loadingView)
            val dialog = Dialog(this).also {
                it.setContentView(dialogView)
            }
            // Stored before show so isLoadingShowing and dismissLoading can reach it at once.
            loadingDialog = dialog
            dialog.apply {
                setCanceledOnTouchOutside(false)
                // Every way the dialog closes, including dismissLoading, stops the spinner
                // animation.
                setOnDismissListener {
                    loadingView.stopAnimation()
                }
                show()
            }
            loadingView.startAnimation()
        }
    }

    fun showDefaultLoading() {
        showLoading(getString(R.string.loading), false)
    }

    fun showToast(@StringRes stringId: Int) {
        showToastText(getString(stringId))
    }

    fun showToastText(text: String?) {
        // Null text is ignored and no toast is shown.
        text?.let { content -> ToastUtils.show(this, content) }
    }
}
