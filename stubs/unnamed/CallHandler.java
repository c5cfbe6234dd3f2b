package unnamed;

/** Stand-in for the UI engine's handler of the calls that come from the UI side. */
public interface CallHandler {
    void onMethodCall(ChannelCall call, ChannelResult result);
}
