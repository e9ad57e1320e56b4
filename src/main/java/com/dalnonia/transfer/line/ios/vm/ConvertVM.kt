/*
 * Runs its work on BackgroundTasks and reports results through LiveData with postValue, so
 * observers receive them on the main thread. convert checks free space, clears restoreDir and runs
 * the native conversion with progress. It then calls copyMedia and insertDb. startInsertDb runs
 * the database step alone. media.json in convertDir links the steps: its rows decide which files
 * are copied and which are registered in Manifest.db.
 */
package com.dalnonia.transfer.line.ios.vm

import android.content.Context
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.dalnonia.transfer.line.ios.model.MediaModel
import com.dalnonia.transfer.line.jni.ConvertDB
import com.dalnonia.transfer.line.jni.DBCreater
import com.google.gson.Gson
import java.io.File
import java.io.FileOutputStream
import unnamed.AppLogger
import unnamed.AppPaths
import unnamed.BackgroundTasks
import unnamed.BackupCache
import unnamed.FileUtil

/**
 * Converts the downloaded backup into an iPhone backup under restoreDir, then registers its files
 * in the app-data database. status: 0 converting, 100 done, -1 database step failed, other values
 * a failed conversion.
 */
class ConvertVM : ViewModel() {
    val status = MutableLiveData<Int>()
    val progress = MutableLiveData<Float>()
    /** Bytes still needed when the free space is short. */
    val requiredSpace = MutableLiveData<Long>()

    fun startConvert(context: Context) {
        // The application context keeps the background task from holding an Activity.
        BackgroundTasks.getInstance().execute { convert(context.applicationContext) }
    }

    fun startInsertDb(context: Context) {
        // Repeats only the registration step, using media.json and whatever files are already in
        // place.
        BackgroundTasks.getInstance().execute { insertDb() }
    }

    private fun convert(context: Context) {
        val src = File(AppPaths.backupDir())
        // mkdirs comes first because File.usableSpace returns 0 for a path that does not exist.
        // For example, a 5 GB backup with 3 GB free gives need = 2 GB.
        val need = size(src) - File(AppPaths.restoreDir()).apply { mkdirs() }.usableSpace
        if (need > 0) {
            requiredSpace.postValue(need)
            // A space shortage is reported as status 1 together with requiredSpace.
            status.postValue(1)
            return
        }
        // A new conversion replaces the last one: relocateBackup takes the first entry.
        FileUtil.deleteRecursive(File(AppPaths.restoreDir()))
        File(AppPaths.restoreDir()).mkdirs()
        // The native side is initialised with the convert and log folders before ConvertLine runs.
        ConvertDB.InitRestoreData(AppPaths.convertDir(), AppPaths.logDir())
        val rc = ConvertDB.ConvertLine(src.absolutePath, backupDst(), mediaList(), ConvertDB.ANDROID_TO_IOS,
            object : ConvertDB.OnProgressListener {
                override fun OnProgressChange(d1: Double, d2: Double) {
                    // The d2 > 0 guard avoids dividing by zero; d1 = 30 and d2 = 120 post 25.0.
                    if (d2 > 0) progress.postValue((d1 * 100 / d2).toFloat())
                }
            })
        AppLogger.logAsync("convert code: $rc")
        if (rc != 0) {
            status.postValue(1)
            return
        }
        // Status 0 is posted once the native conversion has returned 0, while media copying and
        // registration still run.
        status.postValue(0)
        copyMedia(context)
        insertDb()
    }

    /**
     * Rows with an android_path are fetched from the chat app's folder through the saved tree grant.
     */
    private fun copyMedia(context: Context) {
        // Only rows with an android_path are copied; the others are expected to be in place
        // already.
        val rows = readRows().filter { it.android_path != null }
        if (rows.isEmpty()) return
        // Without a readable root nothing is copied, and insertDb then skips those rows because
        // their local files do not exist.
        val root = BackupCache.getReadableRoot(context) ?: return
        for (row in rows) {
            var doc: DocumentFile? = root
            // Each path segment is looked up in turn; a missing segment makes doc null and the row
            // is skipped by the continue below.
            for (name in row.android_path!!.split('/')) doc = doc?.findFile(name)
            val input = doc?.let { context.contentResolver.openInputStream(it.uri) } ?: continue
            // Parent folders are created so the output stream can open the target file.
            val target = File(row.local_path!!).apply { parentFile?.mkdirs() }
            input.use { FileOutputStream(target).use { out -> FileUtil.copyStream(input, out) } }
        }
    }

    private fun insertDb() {
        val handle = DBCreater.AppdataBackupOpen(File(backupDst(), "Manifest.db").path)
        // ok is false if the open returned 0 or BeginEdit failed; the loop then breaks on its
        // first row.
        var ok = handle != 0L && DBCreater.AppdataBackupBeginEdit(handle) == 0
        for (row in readRows()) {
            if (!ok) break
            // A file that was not copied is not registered.
            if (!File(row.local_path ?: "").exists()) continue
            ok = DBCreater.AppdataBackupExecuteEdit(
                handle, row.ios_domain, row.ios_relative_path, row.local_path, row.ios_type ?: 0
            ) == 0
        }
        // EndEdit is called only when every edit succeeded.
        ok = ok && DBCreater.AppdataBackupEndEdit(handle, 1) == 0
        // The handle is closed whenever it was opened, on success and on failure.
        if (handle != 0L) DBCreater.AppdataBackupClose(handle)
        if (!ok) {
            status.postValue(-1)
            return
        }
        progress.postValue(100f)
        status.postValue(100)
    }

    private fun readRows(): List<MediaModel> {
        val file = File(mediaList())
        if (!file.exists()) return emptyList()
        // Gson returns null for an empty file, which becomes an empty list.
        return Gson().fromJson(file.readText(), Array<MediaModel>::class.java)?.toList() ?: emptyList()
    }

    /**
     * Folders are summed recursively; a folder whose listing is null counts as 0 bytes.
     */
    private fun size(file: File): Long =
        if (file.isDirectory) file.listFiles()?.sumOf { size(it) } ?: 0L else file.length()

    /**
     * restoreDir ends with a separator, so this gives .../restore/backup.
     */
    private fun backupDst() = AppPaths.restoreDir() + "backup"

    private fun mediaList() = AppPaths.convertDir() + "/media.json"
}
