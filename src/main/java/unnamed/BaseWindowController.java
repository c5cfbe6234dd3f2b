/*
 * Toggles the light status bar for the Window it holds, through window flags and the decor view's
 * visibility bits.
 */
package unnamed;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/** Below API 26: the status bar through window flags and visibility bits; the navigation bar can't be light. */
public class BaseWindowController implements WindowController {
    public final Window window;

    public BaseWindowController(Window window) {
        this.window = window;
    }

    @Override
    public void setLightStatusBar(boolean light) {
        View decorView;
        if (light) {
            // The light-status flag only takes effect when the window draws its own bar background
            // and the status bar isn't translucent.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            decorView = window.getDecorView();
            // OR here and AND-NOT below touch only the light-status bit and keep the other
            // visibility flags; turning light off leaves the window flags as they were set.
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            decorView = window.getDecorView();
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    @Override
    public void setLightNavigationBar(boolean light) {
    }
}
