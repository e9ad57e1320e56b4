package unnamed

import kotlin.coroutines.CoroutineContext

/**
 * As a CoroutineContext.Element, the state is read and written against a given CoroutineContext.
 */
interface StateStore<S> :CoroutineContext.Element {
    public fun setState(context: CoroutineContext,state: S)

    public fun getState(context: CoroutineContext) : S
}
