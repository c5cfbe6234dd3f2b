package unnamed;

import android.view.View;
import android.view.Window;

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
            // clear FLAG_TRANSLUCENT_STATUS, set FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
            window.clearFlags(67108864);
            window.addFlags(Integer.MIN_VALUE);
            decorView = window.getDecorView();
            // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | 8192);
        } else {
            decorView = window.getDecorView();
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & (-8193));
        }
    }

    @Override
    public void setLightNavigationBar(boolean light) {
    }
}
