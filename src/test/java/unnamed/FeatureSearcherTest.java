/*
 * Checks FeatureSearcher against a KD-tree of fragment traces keyed by apex frame, apex 1/K0 bin
 * and m/z. trace builds a feature over frames 10 to 14 whose profile is scale times the given
 * shape. search wraps the call with an empty map, the fixed window and a fresh list. The first
 * test shows which candidates a precursor keeps; the second shows that each precursor is reported
 * once even though the index arrays are padded with zeros.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import edu.wlu.cs.levy.cg.KDTree;
import org.junit.jupiter.api.Test;

class FeatureSearcherTest {
    private static final double MZ_BIN = 0.01;
    private static final double IM_BIN = 0.001;
    /**
     * In bins this is m/z 490 to 510 at 0.01 and 1/K0 0.08 to 0.12 at 0.001; records must carry
     * the m/z pair unchanged.
     */
    private static final int[] WINDOW = {49000, 51000, 80, 120};

    /** A trace over frames 10 to 14 with the given apex, intensities scale x profile. */
    private static Feature trace(double mz, int apexFrame, int apexIm, int scale, int... profile) {
        // The m/z bin is the rounded m/z over MZ_BIN minus one, e.g. 400.00 gives 39999, and the
        // tests rely on getMz turning it back into 400.00.
        Feature f = new Feature(10, 14, 0, 0, apexIm - 5, apexIm + 5, apexFrame, 1, (int) Math.round(mz / MZ_BIN) - 1, apexIm, 0);
        f.intensityProfile = new int[profile.length];
        for (int i = 0; i < profile.length; i++) {
            f.intensityProfile[i] = profile[i] * scale;
            // maxIntensity is the largest scaled value, e.g. shape peak 9 at scale 100 gives 900.
            f.maxIntensity = Math.max(f.maxIntensity, f.intensityProfile[i]);
        }
        return f;
    }

    private static KDTree<Feature> tree(Feature... traces) throws Exception {
        KDTree<Feature> tree = new KDTree<>(3);
        for (Feature f : traces) {
            // Frame and 1/K0 coordinates are raw indices while the third coordinate is m/z, so the
            // tree mixes units.
            tree.insert(new double[]{f.apexFrame, f.apexIm, f.getMz(MZ_BIN)}, f);
        }
        return tree;
    }

    private static ArrayList<FeatureRecord> search(FeatureSearcher searcher, ArrayList<Feature> precursors, int[] indices,
                                                   KDTree<Feature> tree) {
        return searcher.search(new HashMap<>(), precursors, indices, tree, WINDOW, new ArrayList<>());
    }

    @Test
    void keepsTheMostIntenseCoElutingTracesNearTheApex() throws Exception {
        Feature precursor = trace(500.00, 12, 100, 1, 1, 5, 9, 5, 1);
        precursor.charge = 2;
        KDTree<Feature> tree = tree(
                trace(400.00, 12, 102, 100, 1, 5, 9, 5, 1),
                trace(300.00, 13, 98, 50, 1, 4, 9, 6, 1),
                trace(350.00, 12, 100, 10, 1, 5, 9, 5, 1), // co-eluting, but third most intense
                trace(320.00, 12, 100, 1000, 9, 5, 1, 5, 9), // does not co-elute
                trace(330.00, 15, 100, 1000, 1, 5, 9, 5, 1), // apex 3 frames away
                trace(340.00, 12, 111, 1000, 1, 5, 9, 5, 1)); // apex 11 IM bins away
        FeatureSearcher searcher = new FeatureSearcher(IM_BIN, 0.01, 2, 0.5, 2, MZ_BIN);

        // The indices {0, 0} name precursor 0 twice, yet only one record may come back.
        ArrayList<FeatureRecord> records = search(searcher, new ArrayList<>(List.of(precursor)), new int[]{0, 0}, tree);

        assertEquals(1, records.size());
        FeatureRecord record = records.get(0);
        // Fragments come back sorted by m/z with each trace's maximum as intensity: 9×50 = 450 for
        // 300.00 and 9×100 = 900 for 400.00.
        assertArrayEquals(new double[]{300.00, 400.00}, record.mzValues, 1e-9);
        assertArrayEquals(new double[]{450, 900}, record.intensityValues);
        assertEquals(500.00, record.precursorMz, 1e-9);
        assertEquals(2, record.charge);
        // The precursor reports its own maximum, 9 at scale 1, and 1/K0 as apex bin 100 × 0.001 =
        // 0.1.
        assertEquals(9, record.intensity);
        assertEquals(0.1, record.im, 1e-9);
        assertEquals(12, record.rtIndex);
        assertEquals(300, record.scanRangeStart);
        assertEquals(400, record.scanRangeEnd);
        assertEquals(WINDOW[0], record.mzRangeStart);
        assertEquals(WINDOW[1], record.mzRangeEnd);
    }

    @Test
    void searchesEveryPrecursorOnceDespitePaddingZeros() throws Exception {
        KDTree<Feature> tree = tree(trace(400.00, 12, 100, 100, 1, 5, 9, 5, 1));
        int threads = 4;
        // 2 precursors give one-slot arrays {0}, {1}, {0}, {0}; 5 give {0, 4}, {1, 0}, {2, 0}, {3, 0}
        for (int count : new int[]{2, 5}) {
            FeatureSearcher searcher = new FeatureSearcher(IM_BIN, 0.01, 2, 0.5, 10, MZ_BIN);
            ArrayList<Feature> precursors = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                precursors.add(trace(500.00 + i, 12, 100, 1, 1, 5, 9, 5, 1));
            }
            // Each of the four arrays gets count / threads + 1 slots, and precursor i goes to
            // array i % threads at slot i / threads; unused slots stay 0.
            int[][] arrays = new int[threads][count / threads + 1];
            for (int i = 0; i < count; i++) {
                arrays[i % threads][i / threads] = i;
            }
            ArrayList<Double> found = new ArrayList<>();
            for (int[] indices : arrays) {
                for (FeatureRecord record : search(searcher, precursors, indices, tree)) {
                    found.add(record.precursorMz);
                }
            }
            found.sort(null);
            // A count of exactly count records shows the padding zeros add nothing, e.g. with 2
            // precursors three arrays hold 0 but only two records appear.
            assertEquals(count, found.size());
            for (int i = 0; i < count; i++) {
                assertEquals(500.00 + i, found.get(i), 1e-9);
            }
        }
    }
}
