/*
 * Checks how FeatureSplitter cuts a trace at a valley. trace builds a feature that starts at frame
 * 10 with the given profile, fixed bin bounds and bin index 1. The tests then compare the pieces'
 * frames, apex, maximum, profile and copied fields.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

class FeatureSplitterTest {
    private static Feature trace(int... profile) {
        Feature f = new Feature(10, 10 + profile.length - 1, 100, 106, 40, 56, 0, profile[0], 103, 48, 2);
        f.binIndex = 1;
        f.intensityProfile = profile;
        return f;
    }

    @Test
    void twoPeaksSplitAtTheirValley() {
        // The peaks are 80 at frame 12 and 100 at frame 16, with 5 at frame 14 between them; 5 is
        // under half of 80, so the trace is cut there.
        ArrayList<Feature> pieces = new FeatureSplitter(trace(0, 20, 80, 30, 5, 40, 100, 50, 10, 0, 0, 0)).split(2);

        assertEquals(2, pieces.size());
        Feature a = pieces.get(0);
        Feature b = pieces.get(1);
        // the valley at frame 14 ends the first piece and starts the second
        assertArrayEquals(new int[]{10, 14, 12, 80}, new int[]{a.startFrame, a.endFrame, a.apexFrame, a.maxIntensity});
        assertArrayEquals(new int[]{14, 21, 16, 100, 5}, new int[]{b.startFrame, b.endFrame, b.apexFrame, b.maxIntensity, b.initialIntensity});
        // The second profile starts at the valley value, which is why its initialIntensity is 5.
        assertArrayEquals(new int[]{5, 40, 100, 50, 10, 0, 0, 0}, b.intensityProfile);
        // The split leaves the m/z and 1/K0 bounds, the apex bins, the window and the bin index of
        // the piece unchanged.
        assertArrayEquals(new int[]{100, 106, 103, 48, 2, 1}, new int[]{b.mzLo, b.mzHi, b.apexMz, b.apexIm, b.windowIndex, b.binIndex});
    }

    @Test
    void onePeakIsNotSplit() {
        // the dip at frame 13 stays above half of the lower apex, so it is no cut
        Feature f = trace(0, 20, 80, 60, 70, 90, 40, 10, 0, 0, 0, 0);
        ArrayList<Feature> pieces = new FeatureSplitter(f).split(2);

        assertEquals(1, pieces.size());
        assertEquals(10, pieces.get(0).startFrame);
        assertEquals(21, pieces.get(0).endFrame);
        // The uncut trace keeps its whole span 10 to 21 and its apex 90 at frame 15.
        assertEquals(15, pieces.get(0).apexFrame);
        assertEquals(90, pieces.get(0).maxIntensity);
    }
}
