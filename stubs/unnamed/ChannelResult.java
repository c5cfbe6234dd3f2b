package unnamed;

/** Stand-in for the UI engine's reply to a method call, with the answer for an unknown method. */
public interface ChannelResult extends ResultCallback {
    void notImplemented();
}
