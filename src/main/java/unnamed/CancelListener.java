/*
 * Handles the prompt's negative button; the AtomicBoolean is shared with AuthCallback, so a press
 * that comes after another outcome answers nothing.
 */
package unnamed;

import android.content.DialogInterface;

import java.util.concurrent.atomic.AtomicBoolean;

/** The prompt's negative button: answers "cancelled" once. */
public final class CancelListener implements DialogInterface.OnClickListener {
    public final AtomicBoolean handled;
    public final ResultCallback callback;

    public CancelListener(AtomicBoolean handled, ResultCallback callback) {
        this.handled = handled;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (handled.compareAndSet(false, true)) {
            // Answers code "cancelled" with a user-facing message and no details.
            callback.error("cancelled", "已取消。", null);
        }
    }
}
