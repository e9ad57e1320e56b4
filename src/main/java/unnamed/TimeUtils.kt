package unnamed

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object TimeUtils {
    /** [ms] as local time, "yyyy-MM-dd HH:mm:ss.SSS". */
    fun format(ms: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date(ms))

    /** Orders two timestamps ascending; null counts as 0. */
    fun compare(a: Long?, b: Long?): Int = (a ?: 0L).compareTo(b ?: 0L)
}
