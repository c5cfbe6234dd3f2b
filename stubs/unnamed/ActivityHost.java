package unnamed;

import android.app.Activity;

/**
 * Stand-in for the UI engine's host activity (the engine is not part of this project): the
 * activity that shows the engine's screens.
 */
public class ActivityHost extends Activity {
}
