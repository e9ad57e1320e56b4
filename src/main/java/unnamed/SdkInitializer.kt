package unnamed

import android.app.Application
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter

object SdkInitializer {
    /**
     * Installs the crash handler: an uncaught exception is appended, with its time and thread, to
     * crash.txt in the log dir (AppLogger.packCrashLogs reads it), then the previous handler runs.
     */
    fun init(app: Application) {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            try {
                val trace = StringWriter()
                e.printStackTrace(PrintWriter(trace))
                val dir = File(AppPaths.logDir())
                if (!dir.exists()) dir.mkdirs()
                FileUtil.append(
                    TimeUtils.format(System.currentTimeMillis()) + "==" + thread.name + "\n" + trace + "\n",
                    File(dir, "crash.txt")
                )
            } catch (ignored: Throwable) {
            }
            previous?.uncaughtException(thread, e)
        }
    }
}
