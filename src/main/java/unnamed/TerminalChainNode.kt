package unnamed

open class TerminalChainNode(owner: ChainOwner?) : LockFreeNode(true), ChainNode {
    override val isFinal: Boolean get() = true
    init { attach(owner) }
    override val isTerminal: Boolean = computeTerminal()

    /** Walks up the parent links; true as soon as one of the ancestors is terminal. */
    fun computeTerminal(): Boolean {
        var node = (parentHandle as? ChildHandle)?.node ?: return false
        while (!node.isTerminal) {
            node = (node.parentHandle as? ChildHandle)?.node ?: return false
        }
        return true
    }
}
