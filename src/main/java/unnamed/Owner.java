/*
 * Wraps one Emitter, fixed at construction.
 */
package unnamed;

public final class Owner {
    public final Emitter emitter;

    public Owner(Emitter emitter) {
        this.emitter = emitter;
    }
}
