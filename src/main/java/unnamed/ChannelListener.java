/*
 * Routes platform-channel calls to the SystemBarsController target, casting each call's arguments
 * according to the method name.
 */
package unnamed;

/** Answers a channel's calls for its target. Kind 15: the platform channel, for SystemBarsController. */
public final class ChannelListener implements CallHandler {
    public final int kind;
    public final Object target;

    public ChannelListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onMethodCall(ChannelCall call, ChannelResult result) {
        SystemBarsController controller = (SystemBarsController) target;
        switch (call.method) {
            case "SystemChrome.setSystemUIOverlayStyle":
                controller.applyAppearance((SystemBarAppearance) call.arguments);
                break;
            case "SystemChrome.setEnabledSystemUIMode":
                // The Boolean argument is stored before refresh reapplies the bars with it.
                controller.fullscreen = (Boolean) call.arguments;
                controller.refresh();
                break;
            case "SystemChrome.restoreSystemUIOverlays":
                controller.refresh();
                break;
            default:
                // Unknown methods return early, so the result is answered once, as not implemented
                // rather than success.
                result.notImplemented();
                return;
        }
        // Every handled method answers success with null.
        result.success(null);
    }
}
