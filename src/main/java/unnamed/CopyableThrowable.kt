/*
 * Declares a throwable type that can return a copy of itself, or null.
 */
package unnamed

public interface CopyableThrowable<T> where T : Throwable, T : CopyableThrowable<T> {
    public fun createCopy(): T?
}
