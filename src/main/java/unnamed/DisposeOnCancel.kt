package unnamed

class DisposeOnCancel(private val handle: qi) : y8() {
    /**
     * The cause is ignored: every invocation disposes the handle.
     */
    override fun a(cause: Throwable?) { handle.dispose() }
    override fun invoke(cause: Throwable?) = a(cause)
    override fun toString(): String = "DisposeOnCancel[$handle]"
}
