/*
 * Binds a native backup editor. AppdataBackupOpen yields a Long, and each other call takes a Long
 * as its first argument, so callers pass that value through the begin, execute, end and close
 * calls.
 */
package com.dalnonia.transfer.line.jni

object DBCreater {
    external fun AppdataBackupBeginEdit(j: Long): Int
    external fun AppdataBackupClose(j: Long): Int
    external fun AppdataBackupEndEdit(j: Long, i: Int): Int
    external fun AppdataBackupExecuteEdit(
        j: Long,
        s1: String?,
        s2: String?,
        s3: String?,
        i: Int
    ): Int

    external fun AppdataBackupOpen(str: String?): Long

    init {
        System.loadLibrary("AppdataBackup")
    }
}
