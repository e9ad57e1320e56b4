package unnamed

import android.os.Environment
import android.os.StatFs

/**
 * Free space of the external storage, reported to the peer in every ACK.
 */
object SdCardInfo {
    val instance get() = this

    fun freeSize(): Long = StatFs(Environment.getExternalStorageDirectory().path).availableBytes
}
