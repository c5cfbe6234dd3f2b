/*
 * Both methods always throw and never return normally; the message becomes the exception's
 * message.
 */
package unnamed;

/** Throws for bad input or state; the callers' catch answers the error. */
public final class ErrorReporter {
    public static void invalidInput(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void stateError(String message) {
        throw new IllegalStateException(message);
    }
}
