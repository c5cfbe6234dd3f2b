/*
 * Stores the argument count given by a subclass; nothing here checks it.
 */
package unnamed;

/** A function object with its arity. */
public abstract class LambdaBase {
    public final int arity;

    public LambdaBase(int arity) {
        this.arity = arity;
    }
}
