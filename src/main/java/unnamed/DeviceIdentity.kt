package unnamed

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import java.util.UUID

object DeviceIdentity {
    /**
     * This device's ANDROID_ID. A device that has none gets a random id, kept in preferences so
     * it stays the same.
     */
    @SuppressLint("HardwareIds")
    fun id(context: Context): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        if (!androidId.isNullOrEmpty()) return androidId
        val prefs = context.getSharedPreferences("device", Context.MODE_PRIVATE)
        return prefs.getString("id", null) ?: UUID.randomUUID().toString().replace("-", "").also {
            prefs.edit().putString("id", it).apply()
        }
    }

    fun get(context: Context): String = id(context)

    fun getDeviceId(context: Context): String = id(context)
}

typealias DeviceIds = DeviceIdentity
typealias DeviceInfoProvider = DeviceIdentity
