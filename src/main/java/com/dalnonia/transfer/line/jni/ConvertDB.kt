/*
 * Binds a native database conversion that reports progress through the nested listener, which
 * receives two doubles per update.
 */
package com.dalnonia.transfer.line.jni

object ConvertDB {
    const val ANDROID_TO_IOS = 2
    const val IOS_TO_ANDROID = 1

    external fun ConvertLine(
        s1: String?,
        s2: String?,
        s3: String?,
        i: Int,
        onProgressListener: OnProgressListener?
    ): Int

    external fun InitRestoreData(s1: String?, s2: String?)
    external fun StopConvert()

    interface OnProgressListener {
        fun OnProgressChange(d1: Double, d2: Double)
    }

    init {
        // Loads the library on first access to the object, before ConvertLine or the other calls
        // can resolve.
        System.loadLibrary("ConvertDB_SDK")
    }
}
