/*
 * Returns this device's Settings.Secure ANDROID_ID; get and getDeviceId return the same value as
 * id.
 */
package unnamed

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings

object DeviceIdentity {
    /** This device's ANDROID_ID. */
    @SuppressLint("HardwareIds")
    fun id(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

    fun get(context: Context): String = id(context)

    fun getDeviceId(context: Context): String = id(context)
}

typealias DeviceIds = DeviceIdentity
typealias DeviceInfoProvider = DeviceIdentity
