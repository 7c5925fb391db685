/* Stand-in for the Batmass-IO data layer, written from its callers in this project. */
package umich.ms.util;

public class DoubleRange {
    private final Double lo;
    private final Double hi;

    public DoubleRange(Double lo, Double hi) {
        this.lo = lo;
        this.hi = hi;
    }

    public Double getLo() {
        return lo;
    }

    public Double getHi() {
        return hi;
    }
}
