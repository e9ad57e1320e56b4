package com.dalnonia.transfer.line

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import java.io.File
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Shared steps of the home, mine and feedback tests. */
object HomeRun {
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] holds, for work that comes back from another thread. */
    fun await(done: () -> Boolean) {
        repeat(800) {
            idle()
            if (done()) return
            Thread.sleep(25)
        }
        fail("timed out")
    }

    /** The class name of the activity [activity] started last, or null. */
    fun started(activity: Activity) = shadowOf(activity).nextStartedActivity?.component?.className

    fun screenshot(activity: Activity, name: String) = screenshot(activity.window.decorView, name)

    fun screenshot(root: View, name: String) {
        val bitmap = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screens").mkdirs()
        File("target/screens/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
