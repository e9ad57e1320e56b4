/*
 * Appends timestamped lines to log.txt in AppPaths.logDir() on one background thread, and gathers
 * that file and four other log files into a single up.txt. logAsync is the entry point for
 * writing. logAppStart logs device brand, model and SDK level with the version of one installed
 * package. packCrashLogs reads files on the caller's thread, so messages still queued on the
 * executor may be missing from up.txt.
 */
package unnamed

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.text.TextUtils
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The single-thread executor is created in init, so appends to log.txt run one at a time in
 * submission order and do not interleave.
 */
object AppLogger {
    private var executor: ExecutorService? = null

    init {
        executor = Executors.newSingleThreadExecutor()
    }

    private fun writeLog(message: String) {
        val sb = StringBuffer()
        // Each entry is one line: TimeUtils.format(current millis), then "==", then the message.
        sb.append(TimeUtils.format(System.currentTimeMillis()) + "==").append(
                message
        ).append("\n")
        val dir = File(AppPaths.logDir())
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val file = File(dir, "log.txt")
        FileUtil.append(sb.toString(), file)
    }

    /**
     * Empty messages are dropped. The Future from submit is discarded, so an exception in writeLog
     * is held in that Future and never reaches the caller.
     */
    fun logAsync(message: String) {
        if (TextUtils.isEmpty(message)) {
            return
        }
        executor!!.submit { writeLog(message) }
    }

    /**
     * Builds up.txt from log.txt, crash.txt, liblas.log, RestoreAppData.log and log2.txt in that
     * order, writing a header line before each file after the first. Missing files are skipped,
     * but their headers are still written.
     */
    fun packCrashLogs(): String? {
        val dir = File(AppPaths.logDir())
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val targetLogFile = File(dir, "up.txt")
        // FileUtil.append adds to whatever is already there, so without this delete each pack
        // would repeat the previous one.
        if (targetLogFile.exists()) {
            targetLogFile.delete()
        }
        //log
        var file = File(dir, "log.txt")
        if (file.exists()) {
            val content = FileUtil.read(file)
            FileUtil.append(content, targetLogFile)
        }
        FileUtil.append(
                "\n\n----------------------------------------crash--------------------------------------\n",
                targetLogFile
        )
        //crash
        file = File(dir, "crash.txt")
        if (file.exists()) {
            val content = FileUtil.read(file)
            FileUtil.append(content, targetLogFile)
        }
        FileUtil.append(
                "\n\n----------------------------------------las--------------------------------------\n",
                targetLogFile
        )
        //las
        file = File(dir, "liblas.log")
        if (file.exists()) {
            val content = FileUtil.read(file)
            FileUtil.append(content, targetLogFile)
        }
        FileUtil.append(
                "\n\n----------------------------------------convert--------------------------------------\n",
                targetLogFile
        )
        //convert
        file = File(dir, "RestoreAppData.log")
        if (file.exists()) {
            val content = FileUtil.read(file)
            FileUtil.append(content, targetLogFile)
        }
        FileUtil.append(
                "\n\n----------------------------------------restore--------------------------------------\n",
                targetLogFile
        )
        //restore
        file = File(dir, "log2.txt")
        if (file.exists()) {
            val content = FileUtil.read(file)
            FileUtil.append(content, targetLogFile)
        }
        return if (targetLogFile.exists()) targetLogFile.absolutePath else null
    }

    /*
     * 记录下当前手机和line的版本信息
     * */
    @SuppressLint("QueryPermissionsNeeded")
    fun logAppStart(context: Context) {
        // Logs only the first installed package whose name matches; if none matches, nothing is
        // logged.
        val packs = context.packageManager.getInstalledPackages(0)
        for (p in packs) {
            if (p.packageName == "jp.naver.line.android") {
                logAsync("start--" + Build.BRAND + "--" + Build.MODEL + "--sdk:" + Build.VERSION.SDK_INT + "--line:" + p.versionName)
                break
            }
        }
    }
}
