package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the UI engine's named method channel. Calls from the UI side go to listener; calls
 * to the UI side, which is not here, are kept in sent for whoever plays the UI side.
 */
public final class ChannelBridge {
    public final String name;
    public CallHandler listener;
    public final List<ChannelCall> sent = new ArrayList<>();

    public ChannelBridge(String name) {
        this.name = name;
    }

    public void invoke(String method, Object arguments, ResultCallback callback) {
        sent.add(new ChannelCall(method, arguments));
    }
}
