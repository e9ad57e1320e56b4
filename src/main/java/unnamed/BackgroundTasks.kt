package unnamed

import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * The app's one background executor. Tasks may block (sockets, native calls), so each runs on a
 * pooled thread of its own; delayed tasks are handed to the pool when their time comes.
 */
object BackgroundTasks : Executor {
    private val pool: ExecutorService = Executors.newCachedThreadPool()
    private val timer: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

    @get:JvmName("instanceRef")
    val instance get() = this

    val executor get() = this

    fun getInstance() = this

    fun get() = this

    fun instance() = this

    override fun execute(command: Runnable) {
        pool.execute(command)
    }

    fun post(command: Runnable) = execute(command)

    fun postDelayed(command: Runnable, delayMs: Long) {
        timer.schedule({ pool.execute(command) }, delayMs, TimeUnit.MILLISECONDS)
    }
}

typealias ThreadPool = BackgroundTasks
typealias BackgroundExecutor = BackgroundTasks
typealias TaskExecutor = BackgroundTasks
typealias TaskScheduler = BackgroundTasks
