package unnamed;

/**
 * The mass defect filter: a peptide of neutral mass M has a mass defect near 0.00049 x M
 * (averagine). A mass passes when its defect lies within the offset of that, measured around the
 * unit circle, so defects 0.95 and 0.05 are 0.1 apart.
 */
public class IsotopeFilter {
    private static final double DEFECT_PER_DALTON = 0.00049;
    private final double offset;

    public IsotopeFilter(double offset) {
        this.offset = offset;
    }

    public boolean matches(double mass) {
        double defect = mass - Math.floor(mass);
        double expected = DEFECT_PER_DALTON * mass;
        expected -= Math.floor(expected);
        double distance = Math.abs(defect - expected);
        return Math.min(distance, 1 - distance) <= offset;
    }
}
