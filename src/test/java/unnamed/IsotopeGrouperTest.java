/*
 * Checks IsotopeGrouper on one isolation window of hand-placed features. feature builds a trace
 * starting at frame 10, with its m/z as a bin (rounded m/z over 0.01, minus one) and the given
 * profile. group runs the grouper with or without the mass-defect filter and returns that window's
 * precursors sorted by m/z. The tests expect one precursor per envelope, reported at its lightest
 * peak with the charge that matches the spacing.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

class IsotopeGrouperTest {
    private static final double MZ_BIN = 0.01;
    /**
     * The same rising and falling shape on every feature makes them co-elute; the reversed shape
     * {9, 5, 1, 5, 9} is used to break that.
     */
    private static final int[] CO_ELUTING = {1, 5, 9, 5, 1};
    private static final IsolationWindow WINDOW = new IsolationWindow(new int[]{49000, 61000, 80, 120});

    private static Feature feature(double mz, int[] profile) {
        Feature f = new Feature(10, 10 + profile.length - 1, 0, 0, 90, 110, 12, 1, (int) Math.round(mz / MZ_BIN) - 1, 100, 0);
        f.intensityProfile = profile;
        return f;
    }

    private static ArrayList<Feature> group(boolean massDefectFilter, Feature... features) {
        HashMap<IsolationWindow, ArrayList<Feature>> byWindow = new HashMap<>();
        byWindow.put(WINDOW, new ArrayList<>(List.of(features)));
        IsotopeGrouper grouper = new IsotopeGrouper(byWindow, 1, 4, MZ_BIN, 0.001, new ArrayList<>(), 2, ".", 10, 0.02, 3,
                massDefectFilter, 0.1, 0.7);
        grouper.group();
        ArrayList<Feature> precursors = grouper.getGroups().get(WINDOW);
        // Sorting by m/z makes the assertions independent of the order the grouper returns.
        precursors.sort((a, b) -> Double.compare(a.getMz(MZ_BIN), b.getMz(MZ_BIN)));
        return precursors;
    }

    @Test
    void groupsEnvelopesByChargeAndSkipsPeaksThatDoNotCoElute() {
        ArrayList<Feature> precursors = group(false,
                // charge 2, listed out of m/z order
                feature(501.30, CO_ELUTING), feature(500.30, CO_ELUTING), feature(500.80, CO_ELUTING),
                // charge 3
                feature(600.40, CO_ELUTING), feature(600.73, CO_ELUTING), feature(601.07, CO_ELUTING),
                // spaced as charge 2 but eluting the other way round
                feature(700.00, CO_ELUTING), feature(700.50, new int[]{9, 5, 1, 5, 9}));

        // The pair at 700.00 and 700.50 forms no precursor, because its two profiles run opposite
        // ways.
        assertEquals(2, precursors.size());
        assertEquals(500.30, precursors.get(0).getMz(MZ_BIN), 1e-9);
        assertEquals(2, precursors.get(0).charge);
        assertEquals(600.40, precursors.get(1).getMz(MZ_BIN), 1e-9);
        assertEquals(3, precursors.get(1).charge);
    }

    @Test
    void massDefectFilterRefusesMassesOffThePeptideBand() {
        // (500.05 - proton) x z has a defect far from 0.00049 x mass at every charge; 501.25 at
        // charge 2 lies on the band.
        ArrayList<Feature> precursors = group(true,
                feature(500.05, CO_ELUTING), feature(500.55, CO_ELUTING), feature(501.05, CO_ELUTING),
                feature(501.25, CO_ELUTING), feature(501.75, CO_ELUTING), feature(502.25, CO_ELUTING));

        assertEquals(1, precursors.size());
        assertEquals(501.25, precursors.get(0).getMz(MZ_BIN), 1e-9);
        assertEquals(2, precursors.get(0).charge);
    }
}
