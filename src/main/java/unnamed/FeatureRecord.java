package unnamed;

/** One pseudo-MS2 spectrum: a precursor and the fragment traces matched to it. */
public class FeatureRecord {
    public int charge;
    public double precursorMz;
    public int intensity;
    public double im; // 1/K0
    public int rtIndex; // frame index of the precursor apex
    public int scanRangeStart; // lowest fragment m/z, rounded down
    public int scanRangeEnd; // highest fragment m/z, rounded up
    public int mzRangeStart; // isolation window bounds in m/z bins
    public int mzRangeEnd;
    public double[] mzValues;
    public double[] intensityValues;
}
