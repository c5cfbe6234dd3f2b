package androidx.window.extensions;

/** Stand-in for the device's window extensions library, which this project can't have. */
public class WindowExtensionsProvider {
    public static WindowExtensions getWindowExtensions() {
        return new WindowExtensions() {
        };
    }
}
