package unnamed

import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class ExecutorDispatcher(val executor: Executor) : qm(), ih {
    init {
        uc.a(executor)
    }

    private fun ScheduledExecutorService.scheduleTask(block: Runnable, context: ue, timeMillis: Long) =
            try {
                schedule(block, timeMillis, TimeUnit.MILLISECONDS)
            } catch (e: RejectedExecutionException) {
                context.handleRejectedTask(e)
                null
            }

    override fun b(timeMillis: Long, cont: b9<in rl0>) {
        val block = xc0(this, cont)
        // Delays are scheduled on the executor only if it is a ScheduledExecutorService. A null
        // future means it could not schedule or rejected the task, so rg.r handles the delay
        // instead.
        val future = (executor as? ScheduledExecutorService)?.scheduleTask(block, cont.context, timeMillis)
        if (future != null) {
            ow.e(cont, future)
        } else {
            rg.r.b(timeMillis, cont)
        }
    }

    override fun y(context: ue, block: Runnable) {

        try {
            z.a()
            executor.execute(block)
        } catch (e: RejectedExecutionException) {
            z.a()
            context.handleRejectedTask(e)
            pi.b().y(context, block)
        }
    }

    /**
     * Only an ExecutorService is shut down; a plain Executor is left running.
     */
    override fun close() {
        (executor as? ExecutorService)?.shutdown()
    }

    /**
     * Equality is by executor identity, matching the identityHashCode used in hashCode.
     */
    override fun equals(other: Any?): Boolean = other is ExecutorDispatcher && other.executor === executor
    override fun hashCode(): Int = System.identityHashCode(executor)
    override fun toString(): String = executor.toString()


    private fun ue.handleRejectedTask(e: RejectedExecutionException) {
        ow.c(this, nm.a("The task was rejected", e))
    }
}
