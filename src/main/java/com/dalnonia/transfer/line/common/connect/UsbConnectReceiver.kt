/*
 * Routes USB broadcasts to the UsbConnectManager singleton: attach and detach each go to their own
 * handler, and any other action is compared with the manager's custom action and handed over with
 * the whole intent.
 */
package com.dalnonia.transfer.line.common.connect

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.text.TextUtils

import unnamed.UsbConnectManager

class UsbConnectReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val action = intent?.action
        when {
            action == UsbManager.ACTION_USB_DEVICE_ATTACHED ->
                UsbConnectManager.getInstance().onUsbAttached()

            action == UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                val device = intent?.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                // On detach the attached device's product name is used when there is one;
                // TextUtils.isEmpty is true for both null and "", and either case falls back to a
                // fixed name.
                var deviceName = device?.productName
                if (TextUtils.isEmpty(deviceName)) {
                    deviceName = "iPhone"
                }
                UsbConnectManager.getInstance().onUsbDetached(deviceName, device)
            }

            // This branch is checked only after the two system actions, so a custom action equal
            // to either of them is never reached here.
            action == UsbConnectManager.getInstance().getCustomAction() ->
                UsbConnectManager.getInstance().handleCustomAction(intent)
        }
    }

}
