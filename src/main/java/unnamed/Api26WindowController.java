/*
 * Implements the light navigation bar setting for API 26 and up by turning
 * SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR on or off on the window's decor view.
 */
package unnamed;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public final class Api26WindowController extends BaseWindowController {
    public Api26WindowController(Window window) {
        super(window);
    }

    @Override
    public final void setLightNavigationBar(boolean light) {
        View decorView;
        Window window = this.window;
        if (light) {
            // The light flag only takes effect when the window draws its own bar backgrounds and
            // the navigation bar is not translucent.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            decorView = window.getDecorView();
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        } else {
            decorView = window.getDecorView();
            // Only the light navigation bar bit is cleared; the other visibility bits are kept.
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
    }
}
