/* Stand-in for the Batmass-IO data layer, written from its callers in this project. */
package umich.ms.datatypes.spectrum.impl;

import umich.ms.datatypes.spectrum.ISpectrum;

public class SpectrumDefault implements ISpectrum {
    private final double[] mzs;
    private final double[] intensities;
    private final double[] ims;

    /** m/z, intensities, 1/K0, and two per-peak arrays of the reader that nothing reads. */
    public SpectrumDefault(double[] mzs, double[] intensities, double[] ims, double[] scans, double[] tofs) {
        this.mzs = mzs;
        this.intensities = intensities;
        this.ims = ims;
    }

    @Override
    public double[] getMZs() {
        return mzs;
    }

    @Override
    public double[] getIMs() {
        return ims;
    }

    @Override
    public double[] getIntensities() {
        return intensities;
    }
}
