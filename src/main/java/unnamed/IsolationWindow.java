package unnamed;

import java.util.Arrays;

/** An isolation window or precursor bin, {mzLo, mzHi, imLo, imHi} in bins; equal by content. */
public class IsolationWindow {
    private final int[] bounds;

    public IsolationWindow(int[] bounds) {
        this.bounds = bounds;
    }

    public int[] bounds() {
        return bounds;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IsolationWindow && Arrays.equals(bounds, ((IsolationWindow) o).bounds);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bounds);
    }

    @Override
    public String toString() {
        return Arrays.toString(bounds);
    }
}
