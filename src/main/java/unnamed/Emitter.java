/*
 * A single-method sink that takes a Request.
 */
package unnamed;

public interface Emitter {
    void emit(Request request);
}
