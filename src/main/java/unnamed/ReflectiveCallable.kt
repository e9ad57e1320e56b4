package unnamed

import kotlin.reflect.KAnnotatedElement
import kotlin.reflect.KType
import kotlin.reflect.KVisibility

/**
 * Use call for positional arguments or callBy for keyed ones; the getters below describe the
 * callable without invoking it.
 */
interface ReflectiveCallable<out R> : KAnnotatedElement {
    /**
     * Invokes this callable with the given positional arguments.
     * @param args Positional arguments required for calling the function
     * @return result of invoking the function
     */
    public fun call(vararg args: Any?): R

    /**
     * Invokes this callable with the given map associating parameters with values.
     * @param args Association of parameter for value
     * @return result of invoking the function
     */
    public fun callBy(args: Map<Any, Any?>): R

    public fun getReturnType(): KType
    public fun getTypeParameters(): List<Any>
    public fun getParameters(): List<Any>
    /**
     * Visibility is nullable, so callers must handle a callable that reports none.
     */
    public fun getVisibility(): KVisibility?
    public fun isAbstract(): Boolean
    public fun isFinal(): Boolean
    public fun isOpen(): Boolean
    public fun isSuspend(): Boolean

}
