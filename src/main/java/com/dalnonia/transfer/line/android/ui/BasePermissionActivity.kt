/*
 * Base activity that gives each subclass a PermissionHelper and attaches it to the activity in
 * onCreate, after the base setup.
 */
package com.dalnonia.transfer.line.android.ui

import android.os.Bundle
import com.dalnonia.base.component.BaseActivity
import unnamed.PermissionHelper

open class BasePermissionActivity : BaseActivity() {
    val permissionHelper = PermissionHelper()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        permissionHelper.attach(this)
    }
}
