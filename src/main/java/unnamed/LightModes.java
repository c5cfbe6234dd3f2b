package unnamed;

/**
 * Turns a style code into a tri-state light setting; for example, resolve(2) gives 1 and
 * resolve(0) gives -1.
 */
public final class LightModes {
    /** Style 1 gives 0 (bar not light), style 2 gives 1 (light); any other style -1, which changes nothing. */
    public static int resolve(int style) {
        switch (style) {
            case 1:
                return 0;
            case 2:
                return 1;
            default:
                return -1;
        }
    }
}
