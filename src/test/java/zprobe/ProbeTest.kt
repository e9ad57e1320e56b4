package zprobe

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ProbeTest {
    @Test
    fun probe() {
        val a = System.currentTimeMillis()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100))
        val b = System.currentTimeMillis()
        var c = 0L
        val t = Thread { c = System.currentTimeMillis() }; t.start(); t.join()
        println("PROBE delta=${b - a} thread=${c - a}")
    }
}
