/*
 * Checks Detector on a 40 by 60 grid. A Gaussian blob must give exactly one peak at its centre
 * with extents near its size, and a single cell must give none. Both tests also require the work
 * buffer to be all zeros afterwards.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

class DetectorTest {
    private static final float[][] KERNEL = new GaussianKernel(new double[]{3, 3}, new int[]{5, 11}).getKernel();

    /**
     * Each row is compared with a fresh zero array of the same length, so any value left behind
     * fails the test.
     */
    private static void assertCleared(int[][] buffer) {
        for (int[] row : buffer) {
            assertArrayEquals(new int[row.length], row);
        }
    }

    @Test
    void blobGivesOnePeakAtItsCentreCoveringIt() {
        BinaryImage image = new BinaryImage();
        boolean[][] occupied = new boolean[41][61];
        // a blob at column 30, row 20 reaching 3 m/z and 8 1/K0 bins out
        for (int dr = -8; dr <= 8; dr++) {
            for (int dc = -3; dc <= 3; dc++) {
                // This is a Gaussian with sigma 1.5 columns and 3 rows: the centre gets 1000 and a
                // corner (±3, ±8) gets 1000·e^(−2−3.56) ≈ 3.86, truncated to 3.
                image.set(20 + dr, 30 + dc, (int) (1000 * Math.exp(-dc * dc / 4.5 - dr * dr / 18.0)));
                occupied[20 + dr][30 + dc] = true;
            }
        }
        int[][] buffer = new int[40 + 16][60 + 10];
        ArrayList<int[]> peaks = new Detector(image, occupied, 2, 40, 60, buffer, KERNEL, 4, 7, 5, 8).getPeaks();

        assertEquals(1, peaks.size());
        int[] p = peaks.get(0);
        assertEquals(30, p[0]);
        assertEquals(20, p[1]);
        // 3·p[2] within 2 to 6 allows p[2] of 1 or 2, and 4·p[3] within 4 to 8 allows p[3] of 1 or
        // 2.
        assertTrue(p[2] * 3 >= 2 && p[2] * 3 <= 6, "m/z extent " + p[2]);
        assertTrue(p[3] * 4 >= 4 && p[3] * 4 <= 8, "1/K0 extent " + p[3]);
        assertCleared(buffer);
    }

    @Test
    void loneCellBelowMinCellsIsNoPeak() {
        BinaryImage image = new BinaryImage();
        boolean[][] occupied = new boolean[41][61];
        // The cell is bright at 5000, so only its size can keep it from being a peak.
        image.set(20, 30, 5000);
        occupied[20][30] = true;
        int[][] buffer = new int[40 + 16][60 + 10];

        assertTrue(new Detector(image, occupied, 2, 40, 60, buffer, KERNEL, 4, 7, 5, 8).isEmpty());
        assertCleared(buffer);
    }
}
