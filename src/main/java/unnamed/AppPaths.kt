package unnamed

import com.dalnonia.transfer.line.TransferLineApp
import java.io.File

/**
 * The app's working directories, all under the app's external files dir (its internal files dir
 * when there is no external storage). Each call returns the path; nothing is created here
 * (BackupCache.createDirs does that).
 */
object AppPaths {
    private fun base(): String {
        val app = TransferLineApp.getInstance()!!
        return (app.getExternalFilesDir(null) ?: app.filesDir).absolutePath
    }

    fun rootDir(): String = base() + File.separator + "data"

    fun logDir(): String = rootDir() + File.separator + "log"

    fun tempDir(): String = rootDir() + File.separator + "temp"

    /** The downloaded Android backup, contacts and groups: the source of the conversion. */
    fun backupDir(): String = rootDir() + File.separator + "backup"

    fun loginDir(): String = rootDir() + File.separator + "login"

    fun qrRoot(): String = rootDir() + File.separator + "qr"

    fun convertDir(): String = rootDir() + File.separator + "convert"

    /** The iOS backup root; it ends with a separator, as callers append a folder name to it. */
    fun restoreDir(): String = rootDir() + File.separator + "restore" + File.separator

    fun cacheDir(): String = rootDir() + File.separator + "cache"
}
