/*
 * A two-argument function; contexts fold with it, accumulator first.
 */
package unnamed;

public interface BinaryOperation {
    Object invoke(Object first, Object second);
}
