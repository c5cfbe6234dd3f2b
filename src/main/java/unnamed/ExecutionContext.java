/*
 * fold visits elements, get finds one by key, and minusKey and plus build contexts without
 * changing this one.
 */
package unnamed;

/** A set of elements, each under its own key. */
public interface ExecutionContext {
    Object fold(Object initial, BinaryOperation operation);

    ContextElement get(ContextKey key);

    ExecutionContext minusKey(ContextKey key);

    ExecutionContext plus(ExecutionContext context);
}
