package unnamed

/**
 * As a ue.b, the state is read and written against a given ue context.
 */
interface StateStore<S> :ue.b {
    public fun setState(context: ue,state: S)

    public fun getState(context: ue) : S
}
