/*
 * A task that computes one of two results depending on kind. With kind 0, target is an
 * ExtensionLoader: it reports whether WindowExtensionsProvider declares getWindowExtensions as
 * public and returning the WindowExtensions class. Any other kind treats target as a WideValue and
 * joins its three parts into one BigInteger. Every failure is rethrown as is.
 */
package unnamed;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigInteger;

/**
 * 按 kind 执行的任务：0 时检查 getWindowExtensions 是否为公开方法且返回 WindowExtensions；
 * 否则将三段数值拼接为 BigInteger。
 */
public final class ExtensionProbe extends Task implements Computation {
    public final int kind;
    public final Object target;
    @Override
    public Object invoke() {
        try {
            switch (kind) {
                case 0: {
                    ExtensionLoader loader = (ExtensionLoader) target;
                    // Both classes come from the loader's own class loader, so the return-type
                    // equality compares classes defined by the same loader.
                    Class<?> provider = loader.classLoader.loadClass("androidx.window.extensions.WindowExtensionsProvider");
                    Method method = provider.getDeclaredMethod("getWindowExtensions");
                    Class<?> expected = loader.classLoader.loadClass("androidx.window.extensions.WindowExtensions");
                    return Boolean.valueOf(method.getReturnType().equals(expected)
                            && Modifier.isPublic(method.getModifiers()));
                }
                default: {
                    WideValue value = (WideValue) target;
                    // The value is ((high << 32) | middle) << 32 | low. For example, high 1,
                    // middle 2, low 3 give 2^64 + 2^33 + 3.
                    return BigInteger.valueOf(value.high).shiftLeft(32)
                            .or(BigInteger.valueOf(value.middle)).shiftLeft(32).or(BigInteger.valueOf(value.low));
                }
            }
        } catch (Throwable thrown) {
            // Checked exceptions such as ClassNotFoundException or NoSuchMethodException escape
            // unwrapped.
            throw rethrow(thrown);
        }
    }

    public ExtensionProbe(int kind, Object target) { super(0); this.kind = kind; this.target = target; }

    // rethrows checked reflection exceptions unchecked
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to the type variable is erased, so the original throwable is thrown unchanged.
        // The method never returns; its return type only lets the caller write throw.
        throw (T) thrown;
    }
}
