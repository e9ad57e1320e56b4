/*
 * Fragment that only inflates the USB guide layout; UsbConnectActivity adds it on a connect
 * request and pops it on connect events.
 */
package com.dalnonia.transfer.line.ios.ui.transfer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.dalnonia.transfer.line.R

class UsbGuideWindow : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.window_usb_guide, null)
    }
}
