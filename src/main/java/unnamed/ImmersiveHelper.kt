package unnamed

import android.app.Activity
import android.graphics.Color
import androidx.core.view.WindowCompat

/** Draws the page under a transparent status bar. */
object ImmersiveHelper {
    /** [fitSystemWindows] false lets the content reach the top edge. */
    fun applyImmersive(activity: Activity, fitSystemWindows: Boolean) {
        val window = activity.window
        WindowCompat.setDecorFitsSystemWindows(window, fitSystemWindows)
        window.statusBarColor = Color.TRANSPARENT
    }
}
