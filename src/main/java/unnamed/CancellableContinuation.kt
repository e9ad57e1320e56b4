package unnamed

open class CancellableContinuation<T>(
        context: ue,
        @JvmField val continuation: xd<T>
) : m<T>(context, true, true), ff {
    override fun x0(state: Any?) {
        continuation.resumeWith(dc.a(state, continuation))
    }
    override fun y(state: Any?) {
        gi.c(zv.b(continuation), dc.a(state, continuation))
    }
    /**
     * The caller frame is the wrapped continuation only when it implements ff; otherwise it is
     * null.
     */
    final override val callerFrame: ff?
        get() = continuation as? ff
    final override fun getStackTraceElement(): StackTraceElement? = null

    final override fun W(): Boolean = true

    val parentJob: kw?
        get() = Q()?.parent
}
