package unnamed

import android.app.Activity
import android.view.WindowManager

/**
 * Dims the screen during a long transfer while keeping it on, and undoes that. These are window
 * settings of [activity], so they end with it.
 */
object ScreenWakeLock {
    fun dim(activity: Activity) {
        val window = activity.window
        val params = window.attributes
        params.screenBrightness = 0.01f
        window.attributes = params
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    fun restore(activity: Activity) {
        val window = activity.window
        val params = window.attributes
        params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        window.attributes = params
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    fun release(activity: Activity) = dim(activity)

    fun acquire(activity: Activity) = restore(activity)
}

typealias ScreenHelper = ScreenWakeLock
