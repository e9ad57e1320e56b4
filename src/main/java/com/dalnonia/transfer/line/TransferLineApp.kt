/*
 * Application class that installs multidex, keeps itself in a static slot and, once created,
 * starts the billing, Wi-Fi Direct, config and SDK singletons. A lifecycle callback, registered
 * before those services start, keeps a weak reference to the most recently resumed activity.
 */
package com.dalnonia.transfer.line

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.multidex.MultiDex
import com.dalnonia.base.component.BaseApp
import java.lang.ref.WeakReference
import unnamed.BillingManager
import unnamed.ConfigLoader
import unnamed.SdkInitializer
import unnamed.WifiDirectManager

class TransferLineApp : BaseApp() {
    /**
     * Weak, so a closed activity can still be garbage collected; stays null until the first
     * onActivityResumed.
     */
    private var currentActivityRef: WeakReference<Activity>? = null

    public override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)

        MultiDex.install(this)
    }

    override fun onAppCreated() {
        instance = this
        registerLifecycleCallbacks()
        BillingManager.instance.startConnection(this)
        WifiDirectManager.instance.init(this)
        ConfigLoader.load()
        SdkInitializer.init(this)
    }

    /**
     * Throws if no activity has resumed yet; after that it returns the last resumed activity, or
     * null once that activity is collected.
     */
    fun getCurrentActivity(): Activity? {
        return currentActivityRef!!.get()
    }

    fun registerLifecycleCallbacks() {
        registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                // Only resume updates the reference; pause and destroy leave it pointing at the
                // previous activity.
                currentActivityRef = WeakReference(activity)
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

            override fun onActivityStarted(activity: Activity) {}

            override fun onActivityPaused(activity: Activity) {}

            override fun onActivityStopped(activity: Activity) {}

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    companion object {
        private var instance: TransferLineApp? = null

        /**
         * Null until onAppCreated runs.
         */
        fun getInstance(): TransferLineApp? {
            return instance
        }

        fun getApp() = getInstance()
    }
}
