/* Stand-in for the Batmass-IO timsTOF reader, written from its callers in this project; decodes the .d files in Java. */
package umich.ms.fileio.filetypes.bruker;

import com.github.luben.zstd.Zstd;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.sqlite.SQLiteConfig;

import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.impl.ScanDefault;
import umich.ms.datatypes.scan.props.PrecursorInfo;
import umich.ms.datatypes.spectrum.ISpectrum;
import umich.ms.datatypes.spectrum.impl.SpectrumDefault;

/**
 * Reads the frame table and DIA windows of analysis.tdf once, then decodes frames of
 * analysis.tdf_bin on each call with positional reads, so threads may share an instance.
 */
public class BrukerTdfFileBase {
    public enum MS2_REPORTING { FULL_2D_SPECTRUM_EACH_ISOLATION_WINDOW }

    private final List<FrameInfo> frameInfos = new ArrayList<>();
    private final Map<Integer, int[]> frames = new HashMap<>(); // id -> {TimsId, NumScans, NumPeaks, window group}
    private final Map<Integer, List<double[]>> windows = new HashMap<>(); // group -> {begin, end, mz, width} by ScanNumBegin
    private final double sqrtMzLo;
    private final double sqrtMzStep; // sqrt(m/z) per TOF index
    private final double imLo;
    private final double imHi;
    private final FileChannel bin;

    /**
     * The stub ignores mode and threads, and this enum has a single reporting mode. Batmass-IO's
     * reader takes its reporting mode and thread count from these arguments.
     */
    public BrukerTdfFileBase(String dotDPath, MS2_REPORTING mode, int threads) {
        SQLiteConfig config = new SQLiteConfig();
        // read-only without create, so a wrong path fails instead of leaving an empty database
        config.setReadOnly(true);
        try (Connection c = config.createConnection("jdbc:sqlite:" + Paths.get(dotDPath, "analysis.tdf"))) {
            sqrtMzLo = Math.sqrt(metadata(c, "MzAcqRangeLower"));
            sqrtMzStep = (Math.sqrt(metadata(c, "MzAcqRangeUpper")) - sqrtMzLo) / metadata(c, "DigitizerNumSamples");
            imLo = metadata(c, "OneOverK0AcqRangeLower");
            imHi = metadata(c, "OneOverK0AcqRangeUpper");
            try (ResultSet rs = c.prepareStatement("SELECT Id, MsMsType, TimsId, NumScans, NumPeaks FROM Frames ORDER BY Id").executeQuery()) {
                while (rs.next()) {
                    frameInfos.add(new FrameInfo(rs.getInt(1), rs.getInt(2) == 0 ? 1 : 2));
                    frames.put(rs.getInt(1), new int[]{rs.getInt(3), rs.getInt(4), rs.getInt(5), -1});
                }
            }
            try (ResultSet rs = c.prepareStatement("SELECT Frame, WindowGroup FROM DiaFrameMsMsInfo").executeQuery()) {
                while (rs.next()) {
                    frames.get(rs.getInt(1))[3] = rs.getInt(2);
                }
            }
            try (ResultSet rs = c.prepareStatement("SELECT WindowGroup, ScanNumBegin, ScanNumEnd, IsolationMz, IsolationWidth "
                    + "FROM DiaFrameMsMsWindows ORDER BY WindowGroup, ScanNumBegin").executeQuery()) {
                while (rs.next()) {
                    windows.computeIfAbsent(rs.getInt(1), g -> new ArrayList<>())
                            .add(new double[]{rs.getInt(2), rs.getInt(3), rs.getDouble(4), rs.getDouble(5)});
                }
            }
            bin = FileChannel.open(Paths.get(dotDPath, "analysis.tdf_bin"));
        } catch (SQLException e) {
            throw new RuntimeException("Cannot read " + dotDPath, e);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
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

    public List<FrameInfo> readFrameInfos() {
        return frameInfos;
    }

    /** MS2: one scan per isolation window of the frame's group; MS1: one scan of the whole frame. */
    public List<IScan> readFrame(int frameId, boolean withSpectra) {
        int[] frame = frame(frameId);
        int[][] peaks = withSpectra ? decode(frame) : null;
        List<IScan> scans = new ArrayList<>();
        if (frame[3] < 0) {
            ScanDefault scan = new ScanDefault(frameId, String.valueOf(frameId));
            scan.setMsLevel(1);
            if (withSpectra) {
                scan.setSpectrum(spectrum(peaks, frame[1], 0, frame[1]), false);
            }
            scans.add(scan);
            return scans;
        }
        for (double[] w : windows.getOrDefault(frame[3], List.of())) {
            int begin = (int) w[0];
            int end = (int) w[1];
            ScanDefault scan = new ScanDefault(frameId, frameId + "." + scans.size());
            scan.setMsLevel(2);
            PrecursorInfo precursor = new PrecursorInfo();
            precursor.setMzTarget(w[2]);
            precursor.getIsolationRanges().add(new PrecursorInfo.IsolationRange2D(w[2] - w[3] / 2, w[2] + w[3] / 2,
                    im(end, frame[1]), im(begin, frame[1])));
            scan.addPrecursor(precursor);
            if (withSpectra) {
                scan.setSpectrum(spectrum(peaks, frame[1], begin, end), false);
            }
            scans.add(scan);
        }
        return scans;
    }

    public ISpectrum readRawSpectrum(int frameId) {
        int[] frame = frame(frameId);
        return spectrum(decode(frame), frame[1], 0, frame[1]);
    }

    public void close() {
        try {
            bin.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private int[] frame(int frameId) {
        int[] frame = frames.get(frameId);
        if (frame == null) {
            throw new IllegalArgumentException("No frame " + frameId);
        }
        return frame;
    }

    /**
     * Here 1/K0 runs in a straight line from imHi at scan 0 down to imLo at numScans. Bruker's
     * reader converts scan numbers through the run's calibration instead.
     */
    private double im(int scan, int numScans) {
        return imHi - scan * (imHi - imLo) / numScans;
    }

    /** Peaks of scans [from, to) with m/z, intensity and 1/K0 each. */
    private ISpectrum spectrum(int[][] peaks, int numScans, int from, int to) {
        int[] start = peaks[0];
        from = Math.max(from, 0);
        to = Math.min(to, numScans);
        int n = Math.max(start[to] - start[from], 0);
        double[] mz = new double[n], intensity = new double[n], im = new double[n], scans = new double[n], tofs = new double[n];
        for (int s = from, i = 0; s < to; s++) {
            for (int p = start[s]; p < start[s + 1]; p++, i++) {
                // Here sqrt(m/z) grows linearly with the TOF index from the acquisition range
                // bounds. Bruker's reader maps TOF indices to m/z through the instrument
                // calibration instead.
                double sqrtMz = sqrtMzLo + peaks[1][p] * sqrtMzStep;
                mz[i] = sqrtMz * sqrtMz;
                intensity[i] = peaks[2][p];
                im[i] = im(s, numScans);
                scans[i] = s;
                tofs[i] = peaks[1][p];
            }
        }
        return new SpectrumDefault(mz, intensity, im, scans, tofs);
    }

    /**
     * Decodes a frame block into {first peak of each scan (plus the end), TOF indices,
     * intensities}. The block is a length and scan count header and a zstd frame of byte-planar
     * uint32 words: the scan count, twice the peak count of scans 1.., then (TOF delta, intensity)
     * pairs, where a scan's TOF indices start at -1.
     */
    private int[][] decode(int[] frame) {
        int numScans = frame[1];
        int words = numScans + 2 * frame[2];
        ByteBuffer header = read(frame[0], 8);
        byte[] raw = Zstd.decompress(read(frame[0] + 8L, header.getInt(0) - 8).array(), words * 4);
        int[] w = new int[words];
        for (int i = 0; i < words; i++) {
            w[i] = (raw[i] & 0xff) | (raw[words + i] & 0xff) << 8 | (raw[2 * words + i] & 0xff) << 16 | (raw[3 * words + i] & 0xff) << 24;
        }
        int[] start = new int[numScans + 1];
        int[] tof = new int[frame[2]];
        int[] intensity = new int[frame[2]];
        int p = 0;
        int pos = numScans;
        for (int s = 1; s < numScans; s++) {
            start[s] = p;
            int t = -1;
            for (int k = 0; k < w[s] / 2; k++, p++) {
                t += w[pos++];
                tof[p] = t;
                intensity[p] = w[pos++];
            }
        }
        start[numScans] = p;
        return new int[][]{start, tof, intensity};
    }

    private ByteBuffer read(long position, int length) {
        ByteBuffer buffer = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        try {
            while (buffer.hasRemaining()) {
                if (bin.read(buffer, position + buffer.position()) < 0) {
                    throw new IOException("analysis.tdf_bin ends inside a frame");
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return buffer;
    }
}
