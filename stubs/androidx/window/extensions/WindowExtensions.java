package androidx.window.extensions;

/** Stand-in for the device's window extensions library, which this project can't have. */
public interface WindowExtensions {
}
