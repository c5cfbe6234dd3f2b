/*
 * Defers one of two jobs for later execution, chosen by kind, and casts target to match.
 */
package unnamed;

/** Kind 0 runs the target, the caller's Runnable; kind 1 removes the target OneShotDrawListener from its view. */
public final class DelayedAction implements Runnable {
    public final int kind;
    public final Object target;

    public DelayedAction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1: {
                OneShotDrawListener listener = (OneShotDrawListener) target;
                // Detaches the listener from its view's tree observer, so it stops receiving draw
                // callbacks.
                listener.view.getViewTreeObserver().removeOnDrawListener(listener);
                break;
            }
            // Any kind other than 1 takes this branch.
            default:
                ((Runnable) target).run();
                break;
        }
    }
}
