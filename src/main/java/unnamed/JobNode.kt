package unnamed

abstract class JobNode : bc(), qi, av {
    override fun dispose() = job.l0(this)

    override val list: l40?
        get() = null

    override val isActive: Boolean
        get() = true

    /**
     * This must be assigned before dispose() or toString() is called, since both read it.
     */
    lateinit var job: sw

    override fun toString(): String = "${ig.a(this)}@${ig.b(this)}[job@${ig.b(job)}]"
}
