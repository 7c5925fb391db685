package unnamed;

import java.util.ArrayList;

/**
 * Re-measures a feature's elution profile around its apex from the per-frame peak indexes of
 * TdfIsolationIndex: index p holds, per precursor bin and window, the absolute m/z bins, 1/K0 bins
 * and intensities of frame position p, and is empty for a frame without peaks.
 */
public class FeatureScorer {
    private final ArrayList<int[][]>[] mzIndexes;
    private final ArrayList<int[][]>[] imIndexes;
    private final ArrayList<int[][]>[] intensityIndexes;
    private final int frameCount;

    public FeatureScorer(ArrayList<int[][]>[] mzIndexes, ArrayList<int[][]>[] imIndexes, ArrayList<int[][]>[] intensityIndexes,
                         ArrayList<Integer> spectrumIndices) {
        this.mzIndexes = mzIndexes;
        this.imIndexes = imIndexes;
        this.intensityIndexes = intensityIndexes;
        this.frameCount = Math.min(spectrumIndices.size(), mzIndexes.length);
    }

    public void score(Feature feature, int imRadius, int mzRadius, int smoothing) {
        int n = feature.endFrame - feature.startFrame + 1;
        long[] raw = new long[n];
        for (int i = 0; i < n; i++) {
            int p = feature.startFrame + i;
            // frames past the last index count 0, like frames without peaks
            if (p < 0 || p >= frameCount || mzIndexes[p] == null || mzIndexes[p].isEmpty()) {
                continue;
            }
            int[] mz = mzIndexes[p].get(feature.binIndex)[feature.windowIndex];
            int[] im = imIndexes[p].get(feature.binIndex)[feature.windowIndex];
            int[] intensity = intensityIndexes[p].get(feature.binIndex)[feature.windowIndex];
            for (int j = 0; j < mz.length; j++) {
                if (Math.abs(mz[j] - feature.apexMz) <= mzRadius && Math.abs(im[j] - feature.apexIm) <= imRadius) {
                    raw[i] += intensity[j];
                }
            }
        }
        // Centred moving average over smoothing frames (3 gives i-1..i+1), shrinking at the ends.
        int[] profile = new int[n];
        int best = 0;
        for (int i = 0; i < n; i++) {
            long sum = 0;
            int from = Math.max(i - (smoothing - 1) / 2, 0);
            int to = Math.min(i + smoothing / 2, n - 1);
            for (int j = from; j <= to; j++) {
                sum += raw[j];
            }
            profile[i] = (int) Math.round((double) sum / (to - from + 1));
            if (profile[i] > profile[best]) {
                best = i;
            }
        }
        feature.intensityProfile = profile;
        feature.apexFrame = feature.startFrame + best;
        feature.maxIntensity = profile[best];
    }
}
