package unnamed;

import android.view.View;
import android.view.Window;

public final class Api26WindowController extends BaseWindowController {
    public Api26WindowController(Window window) {
        super(window);
    }

    @Override
    public final void setLightNavigationBar(boolean light) {
        View decorView;
        Window window = this.window;
        // Only the light branch touches window flags. The dark branch just clears the visibility
        // bit.
        if (light) {
            // clear FLAG_TRANSLUCENT_NAVIGATION, set FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
            window.clearFlags(134217728);
            window.addFlags(Integer.MIN_VALUE);
            decorView = window.getDecorView();
            // SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | 16);
        } else {
            decorView = window.getDecorView();
            // -17 is the complement of 16, so only the light navigation bar bit is cleared and the
            // other visibility bits are kept.
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & (-17));
        }
    }
}
