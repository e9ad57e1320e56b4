package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.CoroutineStackFrame

/**
 * Starts this coroutine with the given [receiver] and runs it immediately in the current thread
 * until its first suspension point. If the block does not suspend, the [completion] continuation
 * is resumed with its result or exception.
 */
public fun <R, T> (suspend R.() -> T).startUndispatched(
    receiver: R,
    completion: Continuation<T>
) {
    val actualCompletion = probeCoroutineCreated(completion)
    val value = try {
        val context = completion.context
        val oldValue = updateThreadContext(context, null)
        try {
            startCoroutineUninterceptedOrReturn(receiver, actualCompletion)
        } finally {
            restoreThreadContext(context, oldValue)
        }
    } catch (e: Throwable) {
        actualCompletion.resumeWith(Result.failure(e))
        return
    }
    if (value !== COROUTINE_SUSPENDED) {
        @Suppress("UNCHECKED_CAST")
        actualCompletion.resumeWith(Result.success(value as T))
    }
}

/**
 * Executes the [block] immediately in the current thread until the first suspension point
 * and completes this coroutine with its result.
 *
 * 1) returns [COROUTINE_SUSPENDED] when the block suspends or the coroutine still waits for its children
 * 2) rethrows the cause when the coroutine completed exceptionally
 * 3) otherwise returns the final value
 */
public fun <T, R> ScopedCoroutine<T>.runUndispatched(receiver: R, block: suspend R.() -> T): Any? {
    val result = try {
        block.startCoroutineUninterceptedOrReturn(receiver, this)
    } catch (e: Throwable) {
        CompletedExceptionally(e)
    }

    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    val token = tryResume(result)
    if (token === RESUME_TOKEN) return COROUTINE_SUSPENDED
    return when (token) {
        is CompletedExceptionally -> {
            val frame = callerContinuation
            throw if (RECOVER_STACK_TRACES && frame is CoroutineStackFrame) token.cause.recoverStackTrace(frame) else token.cause
        }
        else -> successfulResult(token)
    }
}
