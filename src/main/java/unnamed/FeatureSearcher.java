package unnamed;

import edu.wlu.cs.levy.cg.KDTree;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.SneakyThrows;

/** Matches MS2 fragment traces to precursors by apex position and co-elution. */
public class FeatureSearcher {
    private final double imBinSize;
    private final double deltaApexIM;
    private final int deltaApexRT;
    private final double ms1ms2Corr;
    private final int rfMax;
    private final double mzBinSize;
    // precursors searched from an ambiguous {0} array, see search
    private final Set<Feature> claimedFirst = ConcurrentHashMap.newKeySet();

    public FeatureSearcher(double imBinSize, double deltaApexIM, int deltaApexRT, double ms1ms2Corr, int rfMax, double mzBinSize) {
        this.imBinSize = imBinSize;
        this.deltaApexIM = deltaApexIM;
        this.deltaApexRT = deltaApexRT;
        this.ms1ms2Corr = ms1ms2Corr;
        this.rfMax = rfMax;
        this.mzBinSize = mzBinSize;
    }

    /**
     * Searches the precursors named by indices, one thread's share. The callers deal index i
     * round-robin to array i % threads at slot i / threads, in arrays of num / threads + 1 slots
     * whose unfilled slots stay 0. So a 0 at slot j > 0 is padding (real values there are at
     * least threads), and a value v > 0 at slot 0 is real. A 0 at slot 0 is real only in the
     * first array: with at least as many precursors as threads the first array is the only one
     * starting with 0, but with fewer, every array has one slot and the surplus arrays are {0}
     * like the first. That case cannot be told apart from the array, so precursor 0 from a
     * one-slot array is searched by whichever call claims it first.
     */
    @SneakyThrows
    public ArrayList<FeatureRecord> search(HashMap<IsolationWindow, ArrayList<Feature>> ms1FeaturesByWindow, ArrayList<Feature> precursors,
                                           int[] indices, KDTree<Feature> fragmentTree, int[] windowBounds,
                                           ArrayList<IsolationWindow> isolationWindows) {
        ArrayList<FeatureRecord> records = new ArrayList<>();
        double imDelta = deltaApexIM / imBinSize;
        for (int j = 0; j < indices.length; j++) {
            int i = indices[j];
            if (i >= precursors.size() || i == 0 && (j > 0 || indices.length == 1 && !claimedFirst.add(precursors.get(0)))) {
                continue;
            }
            Feature precursor = precursors.get(i);
            List<Feature> candidates = fragmentTree.range(
                    new double[]{precursor.apexFrame - deltaApexRT, precursor.apexIm - imDelta, Double.NEGATIVE_INFINITY},
                    new double[]{precursor.apexFrame + deltaApexRT, precursor.apexIm + imDelta, Double.POSITIVE_INFINITY});
            ArrayList<Feature> fragments = new ArrayList<>();
            for (Feature trace : candidates) {
                // NaN, from a constant profile, fails the comparison
                if (correlation(precursor, trace) >= ms1ms2Corr) {
                    fragments.add(trace);
                }
            }
            if (fragments.isEmpty() || rfMax <= 0) {
                continue;
            }
            fragments.sort(Comparator.comparingInt((Feature f) -> f.maxIntensity).reversed());
            List<Feature> kept = new ArrayList<>(fragments.subList(0, Math.min(rfMax, fragments.size())));
            kept.sort(Comparator.comparingDouble(f -> f.getMz(mzBinSize)));

            FeatureRecord record = new FeatureRecord();
            record.mzValues = new double[kept.size()];
            record.intensityValues = new double[kept.size()];
            for (int k = 0; k < kept.size(); k++) {
                record.mzValues[k] = kept.get(k).getMz(mzBinSize);
                record.intensityValues[k] = kept.get(k).maxIntensity;
            }
            record.charge = precursor.charge;
            record.precursorMz = precursor.getMz(mzBinSize);
            record.intensity = precursor.maxIntensity;
            record.im = precursor.apexIm * imBinSize;
            record.rtIndex = precursor.apexFrame;
            record.mzRangeStart = windowBounds[0];
            record.mzRangeEnd = windowBounds[1];
            record.scanRangeStart = (int) Math.floor(record.mzValues[0]);
            record.scanRangeEnd = (int) Math.ceil(record.mzValues[kept.size() - 1]);
            records.add(record);
        }
        return records;
    }

    /**
     * Pearson correlation of two elution profiles over the reference's frames (startFrame to
     * endFrame), the other's frames aligned by frame index and counting 0 outside its own
     * profile. NaN when either side is constant there.
     */
    static double correlation(Feature reference, Feature other) {
        int n = reference.intensityProfile.length;
        double[] y = new double[n];
        double meanX = 0, meanY = 0;
        for (int k = 0; k < n; k++) {
            int otherIdx = reference.startFrame + k - other.startFrame;
            y[k] = otherIdx >= 0 && otherIdx < other.intensityProfile.length ? other.intensityProfile[otherIdx] : 0;
            meanX += reference.intensityProfile[k];
            meanY += y[k];
        }
        // sums divided once, so a constant profile gives exact zero deviations
        meanX /= n;
        meanY /= n;
        double cov = 0, varX = 0, varY = 0;
        for (int k = 0; k < n; k++) {
            double dx = reference.intensityProfile[k] - meanX;
            double dy = y[k] - meanY;
            cov += dx * dy;
            varX += dx * dx;
            varY += dy * dy;
        }
        return cov / Math.sqrt(varX * varY);
    }
}
