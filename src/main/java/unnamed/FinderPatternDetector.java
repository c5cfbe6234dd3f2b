package unnamed;

import com.google.zxing.oned.OneDReader;

/**
 * Base detector holding counter and rounding-error buffers, with helpers that adjust
 * counters and check the ratio of a four-element counter pattern.
 */
public abstract class FinderPatternDetector extends OneDReader {

    public final int[] stateCounts;
    public final int[] crossCheckStateCount;
    public final float[] lastEstimatedModuleSize;
    public final float[] foundPatternCross;
    public final int[] lastEstimatedModuleSizeCount;
    public final int[] lastEstimatedCenterCount;

    public FinderPatternDetector() {
        this.stateCounts = new int[4];
        // Twice the length of stateCounts. The two arrays below are half of this, which is 4.
        this.crossCheckStateCount = new int[stateCounts.length * 2];
        this.lastEstimatedModuleSize = new float[4];
        this.foundPatternCross = new float[4];
        this.lastEstimatedModuleSizeCount = new int[crossCheckStateCount.length / 2];
        this.lastEstimatedCenterCount = new int[crossCheckStateCount.length / 2];
    }

    /**
     * Decrements the data entry whose target value is lowest, and the first such entry on ties.
     * target must be at least as long as data.
     */
    public static void decrementLowest(int[] data, float[] target) {
        int minIndex = 0;
        float min = target[0];
        for (int i = 1; i < data.length; i++) {
            if (target[i] < min) {
                minIndex = i;
                min = target[i];
            }
        }
        data[minIndex]--;
    }

    /**
     * Increments the data entry whose target value is highest, and the first such entry on ties.
     * maxIndex holds that entry's index.
     */
    public static void incrementHighest(int[] data, float[] target) {
        int maxIndex = 0;
        float max = target[0];
        for (int i = 1; i < data.length; i++) {
            if (target[i] > max) {
                maxIndex = i;
                max = target[i];
            }
        }
        data[maxIndex]++;
    }

    /**
     * @param stateCount four module counts
     * @return whether the first two counts take the expected share of the total and
     *         the widest count stays below ten times the narrowest
     */
    public static boolean isFinderRatio(final int[] stateCount) {
        int firstTwo = stateCount[0] + stateCount[1];
        float ratio = (float) firstTwo / (stateCount[2] + firstTwo + stateCount[3]);
        // The first two counts must make up between about 79% and 89% of the total. For example,
        // 4,4,1,1 gives 0.8 and 4 < 1*10, so it passes. A total of zero gives NaN, which fails.
        if (ratio >= 0.7916667f && ratio <= 0.89285713f) {
            int min = Integer.MAX_VALUE;
            int max = Integer.MIN_VALUE;
            for (int count : stateCount) {
                if (count > max) {
                    max = count;
                }
                if (count < min) {
                    min = count;
                }
            }
            // Any zero count makes min*10 zero, so the pattern fails.
            if (max < min * 10) {
                return true;
            }
        }
        return false;
    }

}
