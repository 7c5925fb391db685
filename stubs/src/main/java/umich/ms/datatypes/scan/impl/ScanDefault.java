/* Stand-in for the Batmass-IO data layer, written from its callers in this project. */
package umich.ms.datatypes.scan.impl;

import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.props.Polarity;
import umich.ms.datatypes.scan.props.PrecursorInfo;
import umich.ms.datatypes.spectrum.ISpectrum;
import umich.ms.util.DoubleRange;

public class ScanDefault implements IScan {
    private final int num;
    private final String id;
    private int msLevel;
    private boolean centroided;
    private double basePeakIntensity;
    private double im;
    private DoubleRange scanRange;
    private Double rt;
    private Polarity polarity;
    private PrecursorInfo precursor;
    private ISpectrum spectrum;

    public ScanDefault(int num, String id) {
        this.num = num;
        this.id = id;
    }

    public void setMsLevel(int msLevel) {
        this.msLevel = msLevel;
    }

    public void setCentroided(boolean centroided) {
        this.centroided = centroided;
    }

    public void setBasePeakIntensity(double basePeakIntensity) {
        this.basePeakIntensity = basePeakIntensity;
    }

    public void setIm(double im) {
        this.im = im;
    }

    public void setScanRange(DoubleRange scanRange) {
        this.scanRange = scanRange;
    }

    /** A scan has one precursor here; a later one replaces it. */
    public void addPrecursor(PrecursorInfo precursor) {
        this.precursor = precursor;
    }

    public void setRt(Double rt) {
        this.rt = rt;
    }

    public void setPolarity(Polarity polarity) {
        this.polarity = polarity;
    }

    /**
     * updateScanProps is ignored in this stub. In Batmass-IO, true also refreshes the scan's
     * base-peak and total-ion values from the spectrum.
     */
    public void setSpectrum(ISpectrum spectrum, boolean updateScanProps) {
        this.spectrum = spectrum;
    }

    @Override
    public int getNum() {
        return num;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public int getMsLevel() {
        return msLevel;
    }

    @Override
    public boolean isCentroided() {
        return centroided;
    }

    @Override
    public double getBasePeakIntensity() {
        return basePeakIntensity;
    }

    @Override
    public double getIm() {
        return im;
    }

    @Override
    public DoubleRange getScanRange() {
        return scanRange;
    }

    @Override
    public Double getRt() {
        return rt;
    }

    @Override
    public Polarity getPolarity() {
        return polarity;
    }

    @Override
    public PrecursorInfo getPrecursor() {
        return precursor;
    }

    @Override
    public ISpectrum getSpectrum() {
        return spectrum;
    }
}
