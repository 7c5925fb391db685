package unnamed;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Cuts a long trace into its elution peaks. Between two neighbouring apexes the trace is cut at
 * the lowest point when that is below half the lower apex; the valley frame belongs to both
 * pieces, ending one and starting the next.
 */
public class FeatureSplitter {
    private final Feature feature;

    public FeatureSplitter(Feature feature) {
        this.feature = feature;
    }

    public ArrayList<Feature> split(int halfWidth) {
        ArrayList<Feature> pieces = new ArrayList<>();
        int[] p = feature.intensityProfile;
        if (p == null || p.length == 0) {
            pieces.add(feature);
            return pieces;
        }
        // An apex is above 0 and the highest within halfWidth; on a plateau the first point wins.
        ArrayList<Integer> apexes = new ArrayList<>();
        for (int i = 0; i < p.length; i++) {
            boolean apex = p[i] > 0;
            for (int j = Math.max(i - halfWidth, 0); apex && j <= Math.min(i + halfWidth, p.length - 1); j++) {
                apex = p[j] < p[i] || p[j] == p[i] && j >= i;
            }
            if (apex) {
                apexes.add(i);
            }
        }
        ArrayList<Integer> cuts = new ArrayList<>();
        cuts.add(0);
        for (int k = 1; k < apexes.size(); k++) {
            int a = apexes.get(k - 1);
            int b = apexes.get(k);
            int valley = a;
            for (int i = a + 1; i < b; i++) {
                if (p[i] < p[valley]) {
                    valley = i;
                }
            }
            if (2L * p[valley] < Math.min(p[a], p[b])) {
                cuts.add(valley);
            }
        }
        cuts.add(p.length - 1);
        if (cuts.size() == 2) {
            setApex(feature);
            pieces.add(feature);
            return pieces;
        }
        for (int k = 1; k < cuts.size(); k++) {
            int from = cuts.get(k - 1);
            int to = cuts.get(k);
            Feature piece = new Feature(feature.startFrame + from, feature.startFrame + to, feature.mzLo, feature.mzHi,
                    feature.imLo, feature.imHi, 0, p[from], feature.apexMz, feature.apexIm, feature.windowIndex);
            piece.binIndex = feature.binIndex;
            piece.neighborCount = feature.neighborCount;
            piece.intensityProfile = Arrays.copyOfRange(p, from, to + 1);
            setApex(piece);
            pieces.add(piece);
        }
        return pieces;
    }

    /** Apex frame and intensity from the profile, the first frame of the maximum. */
    private static void setApex(Feature f) {
        int best = 0;
        for (int i = 1; i < f.intensityProfile.length; i++) {
            if (f.intensityProfile[i] > f.intensityProfile[best]) {
                best = i;
            }
        }
        f.apexFrame = f.startFrame + best;
        f.maxIntensity = f.intensityProfile[best];
    }
}
