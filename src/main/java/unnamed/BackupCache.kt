package unnamed

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.dalnonia.transfer.line.common.utils.PermissionUtil
import java.io.File

object BackupCache {
    /**
     * This is a running total for the current clearCache call and is reset when clearCache starts.
     */
    private var deletedBytes = 0L
    fun clearCache(cacheDir: File, progressListener: ProgressListener?) {
        deletedBytes = 0L
        // The total is measured before anything is deleted, so progress has a fixed denominator.
        val totalSize = getFileSize(cacheDir)
        AppLogger.logAsync("clean backup cache size ： $totalSize")
        deleteRecursive(totalSize, cacheDir, progressListener)
    }

    private fun deleteRecursive(
            totalSize: Long,
            fileOrDirectory: File, progressListener: ProgressListener?
    ) {
        // Children go first, because File.delete fails on a non-empty directory.
        if (fileOrDirectory.isDirectory) for (child in fileOrDirectory.list().orEmpty()) deleteRecursive(
                totalSize, File(fileOrDirectory, child), progressListener
        )
        progressListener?.let {
            // Only files count, as in getFileSize, so progress ends at 10.
            if (!fileOrDirectory.isDirectory) deletedBytes += fileOrDirectory.length()
            // Progress is scaled to 0..10, not 0..100. For example, 300 of 1200 bytes gives 300 *
            // 10 / 1200 = 2.5.
            val progress = deletedBytes * 10.0f / totalSize
            it.onProgress(progress)
        }
        fileOrDirectory.delete()
    }

    private fun getFileSize(file: File): Long {
        // A directory's size is the sum of its files' lengths; the directory's own length is not
        // added.
        if (!file.isDirectory) {
            return file.length()
        }
        var size: Long = 0
        // listFiles() returns null for an unreadable directory, which then counts as 0.
        val entries = file.listFiles()
        if (entries != null && entries.isNotEmpty()) {
            for (entry in entries) {
                size += getFileSize(entry)
            }
        }
        return size
    }

    fun getReadableRoot(context: Context): DocumentFile? {
        // The root is the tree URI saved by PermissionUtil. The result is null when that root
        // cannot be read.
        val uri = Uri.parse(PermissionUtil.getSavedUriTree(context))
        val root = DocumentFile.fromTreeUri(context, uri)
        return if (root!!.canRead()) root else null
    }

    fun getDocumentSize(file: DocumentFile): Long {
        if (!file.isDirectory) {
            return file.length()
        } else {
            var totalSize: Long = 0
            val childFiles = file.listFiles()
            if (childFiles.isNotEmpty()) {
                for (f in childFiles) {
                    totalSize += getDocumentSize(f)
                }
            }

            return totalSize
        }
    }


    /**
     * This renames the first entry under AppPaths.restoreDir() to AppPaths.restoreDir() +
     * backupSign, and returns false when there is no sign or no entry. File.listFiles has no
     * guaranteed order.
     */
    fun relocateBackup(): Boolean {
        val backupSign = TransferManager.getInstance().backupSign
        if (backupSign == null || backupSign.length == 0) {
            return false
        }
        val lineRootFile = File(AppPaths.restoreDir())
        if (lineRootFile.exists()) {
            val files = lineRootFile.listFiles()
            if (files != null && files.isNotEmpty()) {
                val file = files[0]
                // The path is joined by plain concatenation, so AppPaths.restoreDir() has to end
                // with a path separator.
                return file.renameTo(File(AppPaths.restoreDir() + backupSign))
            }
        }
        return false
    }

    /**
     * With no sign, this returns the first entry under AppPaths.restoreDir(). With a sign, it
     * returns AppPaths.restoreDir() + sign, first renaming the first entry to that name if the
     * path is missing.
     */
    fun getBackupPath(): String? {
        val backupSign = TransferManager.getInstance().backupSign
        if (backupSign == null || backupSign.length == 0) {
            //没有备份标记时，获取backUp下的第一个目录
            val lineRootFile = File(AppPaths.restoreDir())
            if (lineRootFile.exists()) {
                val files = lineRootFile.listFiles()
                if (files != null && files.isNotEmpty()) {
                    val file = files[0]
                    return file.absolutePath
                }
            }
        } else {
            val file = File(AppPaths.restoreDir() + backupSign)
            return if (file.exists()) {
                file.absolutePath
            } else if (BackupCache.relocateBackup()) {
                file.absolutePath
            } else {
                null
            }
        }
        return null
    }

    /**
     * Each AppPaths directory is created if it is missing; the results of mkdirs are not checked.
     */
    fun createDirs() {
        var mDir = File(AppPaths.rootDir())
        if (!mDir.exists()) mDir.mkdirs()
        mDir = File(AppPaths.tempDir())
        if (!mDir.exists()) mDir.mkdirs()
        mDir = File(AppPaths.backupDir())
        if (!mDir.exists()) mDir.mkdirs()
        mDir = File(AppPaths.logDir())
        if (!mDir.exists()) mDir.mkdirs()
        mDir = File(AppPaths.loginDir())
        if (!mDir.exists()) mDir.mkdirs()
        mDir = File(AppPaths.qrRoot())
        if (!mDir.exists()) mDir.mkdirs()
        mDir = File(AppPaths.convertDir())
        if (!mDir.exists()) mDir.mkdirs()
        mDir = File(AppPaths.restoreDir())
        if (!mDir.exists()) mDir.mkdirs()
        mDir = File(AppPaths.cacheDir())
        if (!mDir.exists()) mDir.mkdirs()
    }

    fun recreateCacheDir() {
        val mDir = File(AppPaths.cacheDir())
        // The directory is recreated after FileUtil.deleteRecursive if it no longer exists.
        FileUtil.deleteRecursive(mDir)
        if (!mDir.exists()) mDir.mkdirs()
    }
}
