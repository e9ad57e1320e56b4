/*
 * Logs the activity class name and sends a "Launch_Page" tracking event in onCreate, so every
 * subclass screen reports its own launch.
 */
package com.dalnonia.transfer.line.common.base

import android.os.Bundle
import com.dalnonia.base.component.BaseActivity
import unnamed.AppLogger
import unnamed.PageTracker

open class BasePageActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLogger.logAsync("page==:" + this.localClassName)
        PageTracker.track(
            this,
            "Launch_Page",
            localClassName,
            ""
        )
    }
}
