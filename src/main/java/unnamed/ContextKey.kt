package unnamed

import kotlin.coroutines.CoroutineContext.Element
import kotlin.coroutines.CoroutineContext.Key

public abstract class ContextKey<B : Element, E : B>(
    baseKey: Key<B>,
    private val safeCast: (element: Element) -> E?
) : Key<E> {
    /**
     * Top most base of the [Element.key] hierarchy.
     */
    @Suppress("UNCHECKED_CAST")
    private val topKey: Key<*> =
        if (baseKey is ContextKey<*, *>) baseKey.topKey
        else baseKey as Key<*>

    /**
     * Checks if the given [key] is a valid key for this context element and returns `true` if it is.
     */
    public fun isSubKey(key: Key<*>): Boolean = key === this || topKey === key

    /**
     * Tries to cast the given [element] to this context element type and returns the result.
     * If the element is not an instance of this context element, returns `null`.
     */
    @Suppress("UNCHECKED_CAST")
    public fun tryCast(element: Element): E? = safeCast(element)
}
