/*
 * A stateless singleton context element that is its own key. Folding applies the operation once,
 * to the initial value and itself. Lookup matches only itself, and removing its own key leaves
 * NullContext.
 */
package unnamed;

/** 以自身为键的单例上下文元素。 */
public final class EmptyContext implements ContextElement, ContextKey {
    public static final EmptyContext INSTANCE = new EmptyContext();

    @Override
    public Object fold(Object initial, BinaryOperation operation) {
        return operation.invoke(initial, this);
    }

    @Override
    public ContextElement get(ContextKey key) {
        return Equality.areEqual(this, key) ? this : null;
    }

    @Override
    public ExecutionContext minusKey(ContextKey key) {
        return Equality.areEqual(this, key) ? NullContext.INSTANCE : this;
    }

    @Override
    public ExecutionContext plus(ExecutionContext context) {
        // Combining is delegated to ContextSupport, so it stays consistent with other elements.
        return ContextSupport.plus(this, context);
    }

    @Override
    public ContextKey getKey() {
        return this;
    }
}
