/*
 * Carries a scanner outcome to its ResultCallback as one Runnable, so it can be posted to another
 * thread.
 */
package unnamed;

/** Delivers the scanner's outcome on the view's thread: kind 0 an error, kind 1 the decoded text. */
public final class ScannerRunnable implements Runnable {
    public final QrCodeScanner scanner;
    public final String text;
    public final int kind;

    public ScannerRunnable(QrCodeScanner scanner, String text, int kind) {
        this.scanner = scanner;
        this.text = text;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Every kind other than 0 answers success.
        if (kind == 0) {
            scanner.callback.error("error", text, null);
        } else {
            scanner.callback.success(text);
        }
    }
}
