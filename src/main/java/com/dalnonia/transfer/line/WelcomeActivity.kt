/*
 * Splash screen that shows a full-screen layout, records a page view and then hands off to
 * MainActivity after a delay.
 */
package com.dalnonia.transfer.line

import android.os.Bundle
import com.dalnonia.transfer.line.common.base.BasePageActivity
import com.dalnonia.transfer.line.main.MainActivity
import unnamed.Analytics

class WelcomeActivity : BasePageActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When launched into a task that already has activities under it, closes at once instead
        // of showing the splash again.
        if (!isTaskRoot) {
            finish()
            return
        }

        setFullScreenLayout()
        setContentView(R.layout.act_welcome)

        scheduleNavigation()
        Analytics.trackPage(this)
    }

    fun scheduleNavigation() {
        // Opens MainActivity and closes the splash 2000 ms after creation, unless the splash is
        // destroyed first.
        mainHandler.postDelayed({ navigateToMain(this) }, 2000L)
    }

    companion object {
        /**
         * Calling finish() after navigateTo takes the splash off the back stack, so Back from
         * MainActivity does not return here.
         */
        private fun navigateToMain(activity: WelcomeActivity) {
            activity.navigateTo(MainActivity::class.java)
            activity.finish()
        }
    }
}
