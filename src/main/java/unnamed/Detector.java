package unnamed;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Finds the peaks of one image: the image is smoothed with a Gaussian kernel into the caller's
 * scratch buffer, and every local maximum of the smoothed image that has enough occupied cells
 * around it is a peak, {column, row, m/z extent, 1/K0 extent, smoothed height}. The buffer is all
 * zero again when the constructor returns.
 */
public class Detector {
    // The buffer holds smoothed values x1024, so that weak cells spread over the kernel keep their
    // shape instead of being rounded away. Heights in the peaks are in image units again.
    private static final int SCALE = 1024;
    private final ArrayList<int[]> peaks = new ArrayList<>();

    public Detector(BinaryImage image, boolean[][] occupied, int minCells, int height, int width, int[][] buffer,
                    float[][] kernel, int stepMz, int stepIm, int padMz, int padIm) {
        ArrayList<int[]> cells = image.entries();
        int kRows = kernel.length;
        int kCols = kernel[0].length;
        int rows = buffer.length;
        int cols = buffer[0].length;
        // Per buffer row, the range of columns written, so only those are examined and cleared.
        int[] lo = new int[rows];
        int[] hi = new int[rows];
        Arrays.fill(lo, Integer.MAX_VALUE);
        Arrays.fill(hi, -1);
        for (int[] cell : cells) {
            int r0 = cell[0] + padIm - kRows / 2;
            int c0 = cell[1] + padMz - kCols / 2;
            int cFrom = Math.max(c0, 0);
            int cTo = Math.min(c0 + kCols, cols) - 1;
            if (cFrom > cTo) {
                continue;
            }
            float v = cell[2] * SCALE;
            for (int kr = Math.max(0, -r0); kr < kRows && r0 + kr < rows; kr++) {
                int[] row = buffer[r0 + kr];
                float[] weights = kernel[kr];
                for (int c = cFrom; c <= cTo; c++) {
                    row[c] += Math.round(v * weights[c - c0]);
                }
                lo[r0 + kr] = Math.min(lo[r0 + kr], cFrom);
                hi[r0 + kr] = Math.max(hi[r0 + kr], cTo);
            }
        }

        // rows and columns at the buffer's edges are never peaks, so direct neighbours always exist
        for (int r = Math.max(padIm, 1); r < Math.min(height + padIm, rows - 1); r++) {
            int cFrom = Math.max(lo[r], Math.max(padMz, 1));
            int cTo = Math.min(hi[r], Math.min(width + padMz, cols - 1) - 1);
            for (int c = cFrom; c <= cTo; c++) {
                int v = buffer[r][c];
                if (v > 0 && isMaximum(buffer, r, c, v, stepMz, stepIm)
                        && countOccupied(occupied, r - padIm, c - padMz, stepMz, stepIm, minCells) >= minCells) {
                    // The extents are the larger of the two directions, in units of 3 m/z and
                    // 4 1/K0 bins as the callers scale them back.
                    int mzExtent = Math.max(halfWidth(buffer, r, c, 0, 1, v, stepMz), halfWidth(buffer, r, c, 0, -1, v, stepMz));
                    int imExtent = Math.max(halfWidth(buffer, r, c, 1, 0, v, stepIm), halfWidth(buffer, r, c, -1, 0, v, stepIm));
                    peaks.add(new int[]{c - padMz, r - padIm, Math.round(mzExtent / 3f), Math.round(imExtent / 4f),
                            Math.round((float) v / SCALE)});
                }
            }
        }

        for (int r = 0; r < rows; r++) {
            if (hi[r] >= 0) {
                Arrays.fill(buffer[r], lo[r], hi[r] + 1, 0);
            }
        }
    }

    /** True when no cell within the steps is higher; of equal cells the first in scan order wins. */
    private static boolean isMaximum(int[][] buffer, int r, int c, int v, int stepMz, int stepIm) {
        // most cells have a higher direct neighbour, so it is looked at first
        if (buffer[r][c - 1] >= v || buffer[r][c + 1] > v || buffer[r - 1][c] >= v || buffer[r + 1][c] > v) {
            return false;
        }
        for (int rr = Math.max(r - stepIm, 0); rr <= Math.min(r + stepIm, buffer.length - 1); rr++) {
            int[] row = buffer[rr];
            for (int cc = Math.max(c - stepMz, 0); cc <= Math.min(c + stepMz, row.length - 1); cc++) {
                int n = row[cc];
                if (n > v || n == v && (rr < r || rr == r && cc < c)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Occupied cells within the steps of image cell (row, col), counted up to limit. */
    private static int countOccupied(boolean[][] occupied, int row, int col, int stepMz, int stepIm, int limit) {
        int count = 0;
        for (int r = Math.max(row - stepIm, 0); r <= Math.min(row + stepIm, occupied.length - 1); r++) {
            boolean[] line = occupied[r];
            for (int c = Math.max(col - stepMz, 0); c <= Math.min(col + stepMz, line.length - 1); c++) {
                if (line[c] && ++count >= limit) {
                    return count;
                }
            }
        }
        return count;
    }

    /** Bins from (r, c) along (dr, dc) to the first value below half of v, at most step. */
    private static int halfWidth(int[][] buffer, int r, int c, int dr, int dc, int v, int step) {
        for (int d = 1; d <= step; d++) {
            int rr = r + dr * d;
            int cc = c + dc * d;
            if (rr < 0 || rr >= buffer.length || cc < 0 || cc >= buffer[rr].length || 2L * buffer[rr][cc] < v) {
                return d;
            }
        }
        return step;
    }

    public ArrayList<int[]> getPeaks() {
        return peaks;
    }

    public boolean isEmpty() {
        return peaks.isEmpty();
    }
}
