/*
 * Schedules a garbage collection request every 15 seconds on a single lowest-priority background
 * thread. Each request queues one idle handler on the main looper, which runs the GC once the main
 * thread has nothing to do. The gcScheduled flag keeps at most one such handler pending.
 * Subclasses put their own startup in onAppCreated, which runs after the schedule is set up.
 */
package com.dalnonia.base.component

import android.app.Application
import android.os.Build
import android.os.Looper
import android.os.Process
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * app基础配置
 */
abstract class BaseApp : Application() {
    private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r -> newPriorityThread(r) }
    @Volatile
    private var gcScheduled = false
    override fun onCreate() {
        super.onCreate()
        // The first run comes 15000 ms after startup, and each later run starts 15000 ms after the
        // previous one ends.
        executor.scheduleWithFixedDelay({ requestIdleGc(this) }, 15000L, 15000L, TimeUnit.MILLISECONDS)
        onAppCreated()
    }

    abstract fun onAppCreated();

    companion object{
        private fun newPriorityThread(r: Runnable?): Thread {
            return object : Thread(r) {
                override fun run() {
                    // lowest thread priority
                    Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST)
                    super.run()
                }
            }
        }

        // Runs a GC once the main thread is idle
        private fun requestIdleGc(app: BaseApp) {
            if (!app.gcScheduled) {
                app.gcScheduled = true

                // MessageQueue access through Looper.getQueue needs API 23 (M).
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Looper.getMainLooper().queue.addIdleHandler { runIdleGc(app) }
                }
            }
        }

        private fun runIdleGc(app: BaseApp): Boolean {
            Runtime.getRuntime().gc()
            app.gcScheduled = false
            // Returning false removes the idle handler after one run, and clearing the flag first
            // lets the next tick queue another.
            return false
        }
    }
}
