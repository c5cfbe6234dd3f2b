/*
 * A single shared instance, since the private constructor allows no other.
 */
package unnamed;

/** The value of a task that has none. */
public final class VoidResult {
    public static final VoidResult INSTANCE = new VoidResult();

    private VoidResult() {
    }
}
