package unnamed;

import android.os.Bundle;

/**
 * Stand-in for the UI engine's activity that the app extends. As the engine does, it makes the
 * platform channel and hands it to the system bar controller, which reapplies the bars on resume.
 */
public class BaseActivity extends ActivityHost {
    public ChannelBridge platformChannel;
    public SystemBarsController systemBars;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        platformChannel = new ChannelBridge("platform");
        systemBars = new SystemBarsController(this, platformChannel, this);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        systemBars.refresh();
    }
}
