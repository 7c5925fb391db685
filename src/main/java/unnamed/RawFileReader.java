package unnamed;

import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.sqlite.SQLiteConfig;

/**
 * Run statistics from analysis.tdf: MS1 and MS2 frame ids, MS1 retention times, acquisition
 * ranges and resolutions, and whether the windows are SynchroPASEF slices. Everything is read in
 * the constructor.
 */
public class RawFileReader {
    public boolean synchroPasef;

    private final ArrayList<Integer> ms1FrameIds = new ArrayList<>();
    private final ArrayList<Integer> ms2FrameIds = new ArrayList<>();
    private final ArrayList<Double> retentionTimes = new ArrayList<>();
    private double minMz;
    private double maxMz;
    private double minIm;
    private double maxIm;
    private double mzResolution;
    private double imResolution;
    private int scansPerFrame;

    public RawFileReader(String dotDPath, int threads) {
        SQLiteConfig config = new SQLiteConfig();
        // read-only without create, so a wrong path fails instead of leaving an empty database
        config.setReadOnly(true);
        try (Connection c = config.createConnection("jdbc:sqlite:" + Paths.get(dotDPath, "analysis.tdf"))) {
            minMz = metadata(c, "MzAcqRangeLower");
            maxMz = metadata(c, "MzAcqRangeUpper");
            minIm = metadata(c, "OneOverK0AcqRangeLower");
            maxIm = metadata(c, "OneOverK0AcqRangeUpper");
            mzResolution = (maxMz - minMz) / metadata(c, "DigitizerNumSamples");
            try (ResultSet rs = c.prepareStatement("SELECT Id, Time, MsMsType, NumScans FROM Frames ORDER BY Id").executeQuery()) {
                while (rs.next()) {
                    if (ms1FrameIds.isEmpty() && ms2FrameIds.isEmpty()) {
                        scansPerFrame = rs.getInt(4);
                    }
                    if (rs.getInt(3) == 0) {
                        ms1FrameIds.add(rs.getInt(1));
                        retentionTimes.add(rs.getDouble(2));
                    } else {
                        ms2FrameIds.add(rs.getInt(1));
                    }
                }
            }
            imResolution = (maxIm - minIm) / scansPerFrame;
            // SynchroPASEF slices of one group overlap their neighbour in m/z; diaPASEF windows do not.
            try (ResultSet rs = c.prepareStatement("SELECT WindowGroup, IsolationMz, IsolationWidth FROM DiaFrameMsMsWindows "
                    + "ORDER BY WindowGroup, ScanNumBegin").executeQuery()) {
                int group = -1;
                double lo = 0;
                double hi = 0;
                while (rs.next()) {
                    double mzLo = rs.getDouble(2) - rs.getDouble(3) / 2;
                    double mzHi = rs.getDouble(2) + rs.getDouble(3) / 2;
                    if (rs.getInt(1) == group && mzLo < hi && mzHi > lo) {
                        synchroPasef = true;
                    }
                    group = rs.getInt(1);
                    lo = mzLo;
                    hi = mzHi;
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException("Cannot read " + dotDPath, e);
        }
    }

    private static double metadata(Connection c, String key) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SELECT Value FROM GlobalMetadata WHERE Key = ?")) {
            ps.setString(1, key);
            ResultSet rs = ps.executeQuery();
            if (!rs.next()) {
                throw new SQLException("GlobalMetadata lacks " + key);
            }
            return Double.parseDouble(rs.getString(1));
        }
    }

    /** Ids of the MS1 frames, one per DIA cycle. */
    public ArrayList<Integer> getMs1FrameIds() {
        return ms1FrameIds;
    }

    /** Ids of the MS2 frames. */
    public ArrayList<Integer> getMs2FrameIds() {
        return ms2FrameIds;
    }

    /** Retention time (s) of each MS1 frame, in the order of getMs1FrameIds. */
    public ArrayList<Double> getRetentionTimes() {
        return retentionTimes;
    }

    public double getMzResolution() {
        return mzResolution;
    }

    public double getImResolution() {
        return imResolution;
    }

    public int getScansPerFrame() {
        return scansPerFrame;
    }

    public double getMinIm() {
        return minIm;
    }

    public double getMaxIm() {
        return maxIm;
    }

    public double getMinMz() {
        return minMz;
    }

    public double getMaxMz() {
        return maxMz;
    }
}
