/*
 * Implements context addition and the multi-element context as a left-leaning chain. Each Combined
 * adds one element after the rest, newest last, and never holds NullContext on its left.
 */
package unnamed;

public final class ContextSupport {
    /** The right context's elements replace the left's of the same key; NullContext adds nothing. */
    public static ExecutionContext plus(ExecutionContext left, ExecutionContext right) {
        if (right == NullContext.INSTANCE) {
            return left;
        }
        // Folds the right's elements oldest first, starting from left; for example, [A1, B] plus
        // [A2]: minusKey(A) gives B, so the result is Combined(B, A2).
        return (ExecutionContext) right.fold(left, new BinaryOperation() {
            @Override
            public Object invoke(Object context, Object element) {
                ContextElement added = (ContextElement) element;
                ExecutionContext rest = ((ExecutionContext) context).minusKey(added.getKey());
                // A single remaining element stands alone instead of being wrapped with an empty
                // left.
                return rest == NullContext.INSTANCE ? added : new Combined(rest, added);
            }
        });
    }

    /** A context of more than one element: the ones before, and the last added. */
    static final class Combined implements ExecutionContext {
        final ExecutionContext left;
        final ContextElement element;

        Combined(ExecutionContext left, ContextElement element) {
            this.left = left;
            this.element = element;
        }

        @Override
        public Object fold(Object initial, BinaryOperation operation) {
            // The left side is folded first, so elements reach the operation in insertion order.
            return operation.invoke(left.fold(initial, operation), element);
        }

        @Override
        public ContextElement get(ContextKey key) {
            return Equality.areEqual(element.getKey(), key) ? element : left.get(key);
        }

        @Override
        public ExecutionContext minusKey(ContextKey key) {
            if (Equality.areEqual(element.getKey(), key)) {
                return left;
            }
            ExecutionContext rest = left.minusKey(key);
            // Returning this when nothing was removed avoids building a new chain; an emptied left
            // collapses to the lone element.
            return rest == left ? this : rest == NullContext.INSTANCE ? element : new Combined(rest, element);
        }

        @Override
        public ExecutionContext plus(ExecutionContext context) {
            return ContextSupport.plus(this, context);
        }
    }
}
