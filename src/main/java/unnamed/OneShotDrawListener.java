/*
 * Runs a DelayedAction on the first draw after this listener is registered, then posts a new
 * DelayedAction(1, this) to the view.
 */
package unnamed;

import android.view.View;
import android.view.ViewTreeObserver;

public final class OneShotDrawListener implements ViewTreeObserver.OnDrawListener {
    public final View view;
    public DelayedAction action;

    public OneShotDrawListener(View view, DelayedAction delayedAction) {
        this.view = view;
        this.action = delayedAction;
    }

    // runs the action on the first draw only
    @Override
    public final void onDraw() {
        DelayedAction delayedAction = this.action;
        if (delayedAction == null) {
            return;
        }
        delayedAction.run();
        // Clearing action makes every later onDraw return at once.
        this.action = null;
        this.view.post(new DelayedAction(1, this));
    }
}
