package unnamed;

/**
 * A mutable box, so that lambdas and listeners can share one value. The value starts as null.
 */
public class ValueHolder<T> {
    public T value;
}
