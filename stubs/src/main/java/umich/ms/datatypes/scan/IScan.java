/* Stand-in for the Batmass-IO data layer, written from its callers in this project. */
package umich.ms.datatypes.scan;

import umich.ms.datatypes.scan.props.Polarity;
import umich.ms.datatypes.scan.props.PrecursorInfo;
import umich.ms.datatypes.spectrum.ISpectrum;
import umich.ms.util.DoubleRange;

public interface IScan {
    int getNum();

    String getId();

    int getMsLevel();

    boolean isCentroided();

    double getBasePeakIntensity();

    double getIm();

    DoubleRange getScanRange();

    Double getRt();

    Polarity getPolarity();

    PrecursorInfo getPrecursor();

    ISpectrum getSpectrum();
}
