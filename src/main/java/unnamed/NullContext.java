/*
 * Empty context: folds return the initial value, lookups find nothing, and adding gives the other
 * side back.
 */
package unnamed;

/** The empty context. */
public final class NullContext implements ExecutionContext {
    /**
     * The private constructor keeps this the only instance, which the == checks in ContextSupport
     * rely on.
     */
    public static final NullContext INSTANCE = new NullContext();

    private NullContext() {
    }

    @Override
    public Object fold(Object initial, BinaryOperation operation) {
        return initial;
    }

    @Override
    public ContextElement get(ContextKey key) {
        return null;
    }

    @Override
    public ExecutionContext minusKey(ContextKey key) {
        return this;
    }

    @Override
    public ExecutionContext plus(ExecutionContext context) {
        return context;
    }
}
