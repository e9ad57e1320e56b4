package unnamed

import java.util.Locale

object FormatUtil {
    /** A byte count with its unit, e.g. 1536 -> "1.50 KB", 512 -> "512 B". */
    fun formatSize(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        val units = arrayOf("KB", "MB", "GB", "TB")
        var value = bytes / 1024.0
        var unit = 0
        while (value >= 1024 && unit < units.size - 1) {
            value /= 1024
            unit++
        }
        return String.format(Locale.US, "%.2f %s", value, units[unit])
    }

    fun format(bytes: Long): String = formatSize(bytes)

    /** A percentage as a whole number without "%", e.g. 42.7 -> "42". */
    fun formatPercent(progress: Float): String = progress.toInt().toString()

    fun formatProgress(progress: Float): String = formatPercent(progress)
}

typealias FileSizeFormatter = FormatUtil
typealias FileSizes = FormatUtil
typealias NumberUtils = FormatUtil
