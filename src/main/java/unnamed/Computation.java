/*
 * A function of no arguments that returns one Object.
 */
package unnamed;

public interface Computation {
    Object invoke();
}
