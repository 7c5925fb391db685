/* Stand-in for the Batmass-IO data layer, written from its callers in this project. */
package umich.ms.datatypes.scan.props;

import java.util.ArrayList;
import java.util.List;

public class PrecursorInfo {
    private int charge;
    private double mzTarget;
    private double mzRangeStart;
    private double mzRangeEnd;
    private double intensity;
    private final List<IsolationRange2D> isolationRanges = new ArrayList<>();

    /** One isolation window of a timsTOF frame: an m/z range over a 1/K0 range. */
    public static class IsolationRange2D {
        public double mzLo;
        public double mzHi;
        public double imLo;
        public double imHi;

        public IsolationRange2D(double mzLo, double mzHi, double imLo, double imHi) {
            this.mzLo = mzLo;
            this.mzHi = mzHi;
            this.imLo = imLo;
            this.imHi = imHi;
        }
    }

    public int getCharge() {
        return charge;
    }

    public void setCharge(int charge) {
        this.charge = charge;
    }

    public double getMzTarget() {
        return mzTarget;
    }

    public void setMzTarget(double mzTarget) {
        this.mzTarget = mzTarget;
    }

    public double getMzRangeStart() {
        return mzRangeStart;
    }

    public void setMzRangeStart(double mzRangeStart) {
        this.mzRangeStart = mzRangeStart;
    }

    public double getMzRangeEnd() {
        return mzRangeEnd;
    }

    public void setMzRangeEnd(double mzRangeEnd) {
        this.mzRangeEnd = mzRangeEnd;
    }

    public double getIntensity() {
        return intensity;
    }

    public void setIntensity(double intensity) {
        this.intensity = intensity;
    }

    public List<IsolationRange2D> getIsolationRanges() {
        return isolationRanges;
    }
}
