/*
 * Performs kind-selected work on the main activity; only kind 2 does anything, clearing a
 * sensitive clip and resetting the activity's copy-tracking fields.
 */
package unnamed;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.os.Build;
import android.text.TextUtils;

import com.lantenex.auth.MainActivity;

/** Runs the kind's work on its target. Kind 2 clears the clipboard that copySensitive set. */
public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public DispatchRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 2: {
                MainActivity main = (MainActivity) target;
                ClipboardManager clipboard = main.getSystemService(ClipboardManager.class);
                ClipData clip = clipboard.getPrimaryClip();
                // A timestamp of -1 means none was recorded, so a text match alone is enough;
                // otherwise the description's timestamp must also match, so the same text copied
                // again by the user stays.
                ClipDescription description = clipboard.getPrimaryClipDescription();
                // Only the clip that copySensitive set is cleared; one the user copied since stays.
                if (clip != null && clip.getItemCount() > 0 && main.copiedText != null
                        && TextUtils.equals(clip.getItemAt(0).getText(), main.copiedText)
                        && (main.clipTimestamp == -1L || (description != null && description.getTimestamp() == main.clipTimestamp))) {
                    // API 28 added clearPrimaryClip; older levels overwrite the clip with an empty
                    // plain-text clip.
                    if (Build.VERSION.SDK_INT >= 28) {
                        clipboard.clearPrimaryClip();
                    } else {
                        clipboard.setPrimaryClip(ClipData.newPlainText("", ""));
                    }
                }
                // These fields are reset whether or not the clip was cleared, so a later resume
                // sees no pending deadline.
                main.clipboardClearAt = 0L;
                main.copiedText = null;
                break;
            }
            default:
                break;
        }
    }
}
