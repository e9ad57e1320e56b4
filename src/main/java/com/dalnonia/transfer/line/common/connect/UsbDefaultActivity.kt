/*
 * Closes itself right after the base class's onCreate, so launching it shows no screen of its own.
 */
package com.dalnonia.transfer.line.common.connect

import android.os.Bundle

import com.dalnonia.transfer.line.common.base.BasePageActivity

class UsbDefaultActivity : BasePageActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }
}
