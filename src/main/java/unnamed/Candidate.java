/*
 * Holds four integer counters plus a mutable estimate for a candidate. The constructor uses kind
 * to decide how its arguments map to fields. The estimate can later be recomputed from size and
 * count, or checked against a phase.
 */
package unnamed;

/**
 * <p>Holds a candidate's counters and estimate; the kind chooses how the
 * constructor arguments are stored.</p>
 *
 */
public final class Candidate {

    public final int x;
    public final int y;
    public final int count;

    public final int size;
    public int estimate;

    public Candidate(int x, int y, int size, int count, int kind) {
        this.kind = kind;
        // Kind 1 stores the arguments as given, with estimate -1. Any other kind rotates them:
        // args (x, y, size, count) = (1, 2, 3, 4) give y 4, size 2, count 3 and estimate 2 + 3 =
        // 5.
        switch (kind) {
            case 1:
                this.estimate = -1;
                this.x = x;
                this.y = y;
                this.size = size;
                this.count = count;
                return;
            default:
                this.x = x;
                this.y = count;
                this.size = y;
                this.count = size;
                this.estimate = y + size;
                return;
        }
    }

    public void recalculateEstimate() {
        // Both divisions are integer divisions: size 9 and count 65 give 3 + 2 * 3 = 9.
        estimate = size / 3 + (count / 30) * 3;
    }

    public boolean isModuleAligned(int phase) {
        if (phase == -1) {
            return false;
        }
        // Phase 4 gives align 3. A negative phase other than -1 gives align 0 or negative, because
        // Java's % keeps the sign.
        int align = 3 * (phase % 3);
        return size == align;
    }

    @Override
    public String toString() {
        switch (kind) {
            case 1:
                return estimate + "|" + count;
            default:
                return super.toString();
        }
    }

    /**
     * Assigned first in the constructor. It is read again by toString.
     */
    public final int kind;
}
