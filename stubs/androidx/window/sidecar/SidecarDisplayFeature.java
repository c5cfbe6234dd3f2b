package androidx.window.sidecar;

import android.graphics.Rect;

/** Stand-in for the device's sidecar library, which this project can't have: one display feature. */
public final class SidecarDisplayFeature {
    private int type;
    private Rect rect = new Rect();

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Rect getRect() {
        return rect;
    }

    public void setRect(Rect rect) {
        this.rect = rect;
    }
}
