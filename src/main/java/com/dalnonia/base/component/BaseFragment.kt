/*
 * Provides a base fragment with a main-thread handler and toast helpers that do nothing once the
 * host is gone. It keeps its host activity from onAttach to onDetach, and on detach it closes the
 * host BaseActivity's loading dialog.
 */
package com.dalnonia.base.component

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import unnamed.ToastUtils

open class BaseFragment : Fragment() {
    private var hostActivity: FragmentActivity? = null
    val mainHandler = Handler(Looper.getMainLooper())

    open fun isActivityGone(): Boolean {
        // With an activity, the check is finishing or destroyed. With only a context, it is not
        // being added. With neither, the fragment counts as gone.
        val activity = activity
        if (activity != null) {
            return activity.isFinishing || activity.isDestroyed
        }

        val context = context
        return if (context != null) {
            !isAdded
        } else true
    }

    fun showToastRes(@StringRes stringId: Int) {
        try {
            // getString throws when the fragment is not attached; the exception is caught and
            // printed.
            showToast(getString(stringId))
        } catch (t: Exception) {
            t.printStackTrace()
        }
    }

    fun showToast(content: String) {
        if (isActivityGone()) return
        activity?.let { ToastUtils.show(it, content) }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host context is not a FragmentActivity.
        hostActivity = context as FragmentActivity
    }

    override fun onDetach() {
        super.onDetach()
        (hostActivity as? BaseActivity)?.dismissLoading()
        hostActivity = null
    }
}
