package unnamed

import android.os.Environment

object StorageUtil {
    /** The shared external storage root, e.g. /storage/emulated/0. */
    @Suppress("DEPRECATION")
    fun getStorageRootPath(): String = Environment.getExternalStorageDirectory().absolutePath
}
