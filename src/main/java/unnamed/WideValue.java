/*
 * An immutable triple of ints, high first; nothing here combines or compares them.
 */
package unnamed;

/** A 96-bit value in three 32-bit parts. */
public final class WideValue {
    public final int high;
    public final int middle;
    public final int low;

    public WideValue(int high, int middle, int low) {
        this.high = high;
        this.middle = middle;
        this.low = low;
    }
}
