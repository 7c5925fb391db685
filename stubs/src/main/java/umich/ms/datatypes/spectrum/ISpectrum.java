/* Stand-in for the Batmass-IO data layer, written from its callers in this project. */
package umich.ms.datatypes.spectrum;

/** A spectrum as parallel per-peak arrays. */
public interface ISpectrum {
    double[] getMZs();

    double[] getIMs();

    double[] getIntensities();
}
