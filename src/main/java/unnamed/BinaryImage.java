package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A sparse 2-D image of int cells, rows = 1/K0 bins and columns = m/z bins. A cell never set
 * reads 0, at any row or column, negative ones included.
 */
public class BinaryImage {
    private final HashMap<Long, Integer> cells = new HashMap<>();

    private static long key(int row, int col) {
        return ((long) row << 32) | (col & 0xFFFFFFFFL);
    }

    public int get(int row, int col) {
        Integer v = cells.get(key(row, col));
        return v == null ? 0 : v;
    }

    public void set(int row, int col, int value) {
        if (value == 0) {
            cells.remove(key(row, col));
        } else {
            cells.put(key(row, col), value);
        }
    }

    public void remove(int row, int col) {
        cells.remove(key(row, col));
    }

    /** The non-zero cells, each as {row, col, value}. */
    public ArrayList<int[]> entries() {
        ArrayList<int[]> out = new ArrayList<>(cells.size());
        for (Map.Entry<Long, Integer> e : cells.entrySet()) {
            long k = e.getKey();
            out.add(new int[]{(int) (k >> 32), (int) k, e.getValue()});
        }
        return out;
    }
}
