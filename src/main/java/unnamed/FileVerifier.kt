package unnamed

import java.io.File

/**
 * Checks a downloaded backup file and moves it into the backup directory.
 */
object FileVerifier {
    /** True once a non-empty file is moved into destDir; false for a missing or empty file. */
    fun verify(file: String, destDir: String): Boolean {
        val src = File(file)
        if (!src.isFile || src.length() == 0L) return false
        val dest = File(destDir, src.name)
        src.copyTo(dest, overwrite = true)
        return src.delete()
    }
}
