package unnamed

import java.io.File

/**
 * Checks a downloaded backup file and copies it into the backup directory, in place of the
 * previous account's files.
 */
object FileVerifier {
    /** True once a non-empty file is copied into destDir; false for a missing or empty file. */
    fun verify(file: String, destDir: String): Boolean {
        val src = File(file)
        if (!src.isFile || src.length() == 0L) return false
        File(destDir).listFiles()?.forEach { FileUtil.deleteRecursive(it) }
        val dest = File(destDir, src.name)
        src.copyTo(dest, overwrite = true)
        return true
    }
}
