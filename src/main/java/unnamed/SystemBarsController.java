/*
 * Applies a SystemBarAppearance to the activity's window and restores it after system UI
 * visibility changes. applyAppearance picks a WindowController by API level, sets light or dark
 * status and navigation bar icons and also colors and contrast enforcement, each within its API
 * range, then stores the appearance. refresh resets the decor view's visibility, to 0 with
 * edge-to-edge layout when fullscreen is set or otherwise to defaultVisibility. It then reapplies
 * the stored appearance. The constructor connects the channel to this controller through a
 * ChannelListener.
 */
package unnamed;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;

public final class SystemBarsController {
    public SystemBarAppearance appearance;
    /**
     * Starts as LAYOUT_STABLE | LAYOUT_FULLSCREEN, the flags refresh sets when not fullscreen.
     */
    public int defaultVisibility;
    public final Activity activity;
    public boolean fullscreen = false;
    public final ChannelBridge channel;
    public final ActivityHost listener;

    public SystemBarsController(ActivityHost activity, ChannelBridge channel, ActivityHost listener) {
        // The platform channel's calls go to this controller through a ChannelListener.
        final ChannelListener visibilityListener = new ChannelListener(15, this);
        this.activity = activity;
        this.channel = channel;
        channel.listener = visibilityListener;
        this.listener = listener;
        this.defaultVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
    }

    public final void applyAppearance(SystemBarAppearance appearance) {
        Window window = this.activity.getWindow();
        window.getDecorView();
        // API 30 and up gets Api30WindowController, 26 to 29 gets Api26WindowController, and older
        // versions get BaseWindowController; the navigation bar setter below is only called from
        // 26 on.
        final WindowController windowController = (Build.VERSION.SDK_INT >= 30) ? new Api30WindowController(window) : (Build.VERSION.SDK_INT >= 26) ? new Api26WindowController(window) : new BaseWindowController(window);
        if (Build.VERSION.SDK_INT < 30) {
            // draw system bar backgrounds and drop the translucent status/navigation flags
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        // A style of 0 leaves the status bar icons unchanged, and LightModes.resolve results other
        // than 0 or 1 also change nothing.
        if (appearance.statusBarStyle != 0) {
            int statusMode = LightModes.resolve(appearance.statusBarStyle);
            if (statusMode == 0) {
                windowController.setLightStatusBar(false);
            } else if (statusMode == 1) {
                windowController.setLightStatusBar(true);
            }
        }
        Integer statusColor = appearance.statusBarColor;
        if (statusColor != null && Build.VERSION.SDK_INT < 35) {
            window.setStatusBarColor(statusColor.intValue());
        }
        Boolean statusContrast = appearance.statusBarContrastEnforced;
        if (statusContrast != null && Build.VERSION.SDK_INT >= 29) {
            window.setStatusBarContrastEnforced(statusContrast.booleanValue());
        }
        if (Build.VERSION.SDK_INT >= 26) {
            if (appearance.navigationBarStyle != 0) {
                int navigationMode = LightModes.resolve(appearance.navigationBarStyle);
                if (navigationMode == 0) {
                    windowController.setLightNavigationBar(false);
                } else if (navigationMode == 1) {
                    windowController.setLightNavigationBar(true);
                }
            }
            Integer navigationColor = appearance.navigationBarColor;
            if (navigationColor != null && Build.VERSION.SDK_INT < 35) {
                window.setNavigationBarColor(navigationColor.intValue());
            }
        }
        Integer dividerColor = appearance.navigationBarDividerColor;
        if (dividerColor != null && Build.VERSION.SDK_INT >= 28 && Build.VERSION.SDK_INT < 35) {
            window.setNavigationBarDividerColor(dividerColor.intValue());
        }
        Boolean navigationContrast = appearance.navigationBarContrastEnforced;
        if (navigationContrast != null && Build.VERSION.SDK_INT >= 29) {
            window.setNavigationBarContrastEnforced(navigationContrast.booleanValue());
        }
        // Stored so that refresh can apply it again.
        this.appearance = appearance;
    }

    public final void refresh() {
        if (this.fullscreen) {
            // Visibility 0 drops the layout flags, and setDecorFitsSystemWindows(false) lets
            // content draw behind the system bars.
            this.activity.getWindow().getDecorView().setSystemUiVisibility(0);
            WindowCompat.setDecorFitsSystemWindows(this.activity.getWindow(), false);
        } else {
            this.activity.getWindow().getDecorView().setSystemUiVisibility(this.defaultVisibility);
        }
        // setSystemUiVisibility replaces all bits, including the light-bar bits the controllers
        // set, so the last appearance is applied again.
        SystemBarAppearance systemBarAppearance = this.appearance;
        if (systemBarAppearance != null) {
            applyAppearance(systemBarAppearance);
        }
    }
}
