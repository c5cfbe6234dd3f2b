/*
 * Sets light status and navigation bars through the window's WindowInsetsController instead of the
 * inherited flag code.
 */
package unnamed;

import android.view.Window;
import android.view.WindowInsetsController;

public final class Api30WindowController extends BaseWindowController {
    public Api30WindowController(Window window) {
        super(window);
    }

    @Override
    public final void setLightStatusBar(boolean light) {
        int bit = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
        // The mask is just this bit, so passing the bit sets it and passing 0 clears it, while
        // other appearance flags stay as they are.
        window.getInsetsController().setSystemBarsAppearance(light ? bit : 0, bit);
    }

    @Override
    public final void setLightNavigationBar(boolean light) {
        int bit = WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
        window.getInsetsController().setSystemBarsAppearance(light ? bit : 0, bit);
    }
}
