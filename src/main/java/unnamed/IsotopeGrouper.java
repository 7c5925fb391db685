/*
 * Groups each isolation window's MS1 features into isotope envelopes, one task per window on a
 * fixed thread pool, and keeps each envelope's monoisotopic feature as a precursor with its charge
 * set. group must run before getGroups or writeGroups, because groups is filled only as group
 * collects each window's result. isotopeCounts is written by the window tasks on pool threads,
 * hence the concurrent map. groupWindow walks features in ascending m/z and calls findIsotope for
 * each successive isotope, marking the found ones taken so they are never tried as monoisotopic
 * peaks.
 */
package unnamed;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import lombok.SneakyThrows;

/**
 * Groups the MS1 features of each isolation window into isotope envelopes. The monoisotopic
 * feature of an envelope becomes a precursor with its charge set.
 */
public class IsotopeGrouper {
    private static final double ISOTOPE_SPACING = 1.00335;
    private static final double PROTON_MASS = 1.007276;
    private final HashMap<IsolationWindow, ArrayList<Feature>> features;
    private final int minCharge;
    private final int maxCharge;
    private final double mzBinSize;
    private final double imBinSize;
    private final ArrayList<Double> retentionTimes;
    private final int threads;
    private final String workDir;
    private final double ppmTolerance;
    private final double mzTolerance;
    private final int maxIsotopes;
    private final IsotopeFilter massFilter; // null when the mass defect filter is off
    private final double minCorr;
    private final HashMap<IsolationWindow, ArrayList<Feature>> groups = new HashMap<>();
    private final Map<Feature, Integer> isotopeCounts = new ConcurrentHashMap<>(); // isotopes found per precursor

    public IsotopeGrouper(HashMap<IsolationWindow, ArrayList<Feature>> features, int minCharge, int maxCharge, double mzBinSize,
                          double imBinSize, ArrayList<Double> retentionTimes, int threads, String workDir, double ms2Window,
                          double mzTolerance, int maxIsotopes, boolean massDefectFilter, double massDefectOffset,
                          double minCorr) {
        this.features = features;
        this.minCharge = minCharge;
        this.maxCharge = maxCharge;
        this.mzBinSize = mzBinSize;
        this.imBinSize = imBinSize;
        this.retentionTimes = retentionTimes;
        this.threads = threads;
        this.workDir = workDir;
        // ms2Window is in ppm, so 20 becomes 2e-5; at m/z 500 that is 0.01, and findIsotope uses
        // the larger of this and mzTolerance.
        this.ppmTolerance = ms2Window * 1e-6;
        this.mzTolerance = mzTolerance;
        this.maxIsotopes = maxIsotopes;
        this.massFilter = massDefectFilter ? new IsotopeFilter(massDefectOffset) : null;
        this.minCorr = minCorr;
    }

    @SneakyThrows
    public void group() {
        ExecutorService pool = Executors.newFixedThreadPool(threads);
        try {
            HashMap<IsolationWindow, Future<ArrayList<Feature>>> futures = new HashMap<>();
            for (Map.Entry<IsolationWindow, ArrayList<Feature>> entry : features.entrySet()) {
                futures.put(entry.getKey(), pool.submit(() -> groupWindow(entry.getValue())));
            }
            for (Map.Entry<IsolationWindow, Future<ArrayList<Feature>>> entry : futures.entrySet()) {
                // get blocks until that window is done; a failed task surfaces here as an
                // ExecutionException, passed on undeclared through @SneakyThrows.
                groups.put(entry.getKey(), entry.getValue().get());
            }
        } finally {
            // Shutting down in finally lets the pool threads end even when a get throws; tasks
            // already running are not interrupted.
            pool.shutdown();
        }
    }

    /**
     * Features in ascending m/z are tried as monoisotopic peaks at charges maxCharge down to
     * minCharge; the first charge whose first isotope is found wins, and further isotopes count
     * while they follow without a gap. Features taken as isotopes are not tried themselves.
     */
    private ArrayList<Feature> groupWindow(ArrayList<Feature> windowFeatures) {
        // A copy is sorted, so the caller's list keeps its order.
        ArrayList<Feature> sorted = new ArrayList<>(windowFeatures);
        sorted.sort(Comparator.comparingDouble(f -> f.getMz(mzBinSize)));
        boolean[] taken = new boolean[sorted.size()];
        ArrayList<Feature> precursors = new ArrayList<>();
        for (int i = 0; i < sorted.size(); i++) {
            if (taken[i]) {
                continue;
            }
            Feature mono = sorted.get(i);
            double mz = mono.getMz(mzBinSize);
            // The first charge that finds an isotope wins: for a mono at m/z 500.0, z 2 looks for
            // 500.50168 before z 1 looks for 501.00335.
            for (int z = maxCharge; z >= minCharge; z--) {
                // Neutral mass from m/z: m/z 500.0 at charge 2 gives (500.0 - 1.007276) x 2 =
                // 997.985448.
                if (massFilter != null && !massFilter.matches((mz - PROTON_MASS) * z)) {
                    continue;
                }
                ArrayList<Integer> isotopes = new ArrayList<>();
                // The k-th isotope is expected at mz + k x 1.00335 / z; the first miss ends the
                // envelope, so isotopes after a gap are not counted.
                for (int k = 1; k <= maxIsotopes; k++) {
                    int found = findIsotope(sorted, taken, i, mz + k * ISOTOPE_SPACING / z);
                    if (found < 0) {
                        break;
                    }
                    isotopes.add(found);
                }
                // Taken flags are set only once a charge wins, so failed charges leave no marks. A
                // feature with no isotope at any charge is not made a precursor.
                if (!isotopes.isEmpty()) {
                    for (int found : isotopes) {
                        taken[found] = true;
                    }
                    mono.charge = z;
                    isotopeCounts.put(mono, isotopes.size());
                    precursors.add(mono);
                    break;
                }
            }
        }
        return precursors;
    }

    /**
     * The position of the untaken feature above the mono that best fits the isotope at target:
     * m/z within tolerance, apex 1/K0 inside the mono's box, apex within one frame, elution
     * correlated with the mono's over the mono's frames (FeatureSearcher.correlation) at minCorr
     * or better. The highest correlation wins. -1 when none fits.
     */
    private int findIsotope(ArrayList<Feature> sorted, boolean[] taken, int monoIdx, double target) {
        Feature mono = sorted.get(monoIdx);
        // At target 1000 with a ppm tolerance of 2e-5 this is max(mzTolerance, 0.02).
        double tolerance = Math.max(mzTolerance, target * ppmTolerance);
        int best = -1;
        // Starting from minCorr with >= admits a candidate exactly at minCorr; of equal
        // correlations the later one in m/z order wins, and NaN never qualifies.
        double bestCorr = minCorr;
        for (int j = monoIdx + 1; j < sorted.size(); j++) {
            Feature candidate = sorted.get(j);
            double mz = candidate.getMz(mzBinSize);
            // Features are sorted by m/z, so once one is past the window none after it can fit.
            if (mz > target + tolerance) {
                break;
            }
            if (taken[j] || mz < target - tolerance || candidate.apexIm < mono.imLo || candidate.apexIm > mono.imHi
                    || Math.abs(candidate.apexFrame - mono.apexFrame) > 1) {
                continue;
            }
            // Both features need intensityProfile set, and the profile is compared only over the
            // mono's own frames.
            double corr = FeatureSearcher.correlation(mono, candidate);
            if (corr >= bestCorr) {
                bestCorr = corr;
                best = j;
            }
        }
        return best;
    }

    public void writeGroups() {
        // Overwrites isotopeGroups.tsv in workDir; the window column is the bounds array as text.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(Paths.get(workDir, "isotopeGroups.tsv").toString()))) {
            writer.write("window\tmz\tcharge\tisotopes\tim\tapex_frame\tapex_rt\tintensity\n");
            for (Map.Entry<IsolationWindow, ArrayList<Feature>> entry : groups.entrySet()) {
                for (Feature f : entry.getValue()) {
                    // apexFrame indexes retentionTimes directly, so it must lie within that list;
                    // the isotopes column is null for a feature that has no entry in
                    // isotopeCounts.
                    writer.write(entry.getKey() + "\t" + f.getMz(mzBinSize) + "\t" + f.charge + "\t" + isotopeCounts.get(f) + "\t"
                            + f.apexIm * imBinSize + "\t" + f.apexFrame + "\t" + retentionTimes.get(f.apexFrame) + "\t"
                            + f.maxIntensity + "\n");
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public HashMap<IsolationWindow, ArrayList<Feature>> getGroups() {
        return groups;
    }
}
