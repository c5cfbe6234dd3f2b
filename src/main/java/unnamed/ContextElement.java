/*
 * An element is a context too; getKey names its slot.
 */
package unnamed;

/** A context of one element. */
public interface ContextElement extends ExecutionContext {
    ContextKey getKey();
}
