/*
 * Holds a ClassLoader fixed at construction; nothing here loads classes itself.
 */
package unnamed;

/** The class loader that the window extensions are looked up in. */
public final class ExtensionLoader {
    public final ClassLoader classLoader;

    public ExtensionLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }
}
