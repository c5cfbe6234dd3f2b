/*
 * A one-argument function returning an Object.
 */
package unnamed;

public interface UnaryFunction {
    Object invoke(Object argument);
}
