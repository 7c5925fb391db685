/* Stand-in for the timsTOF instrument: writes a synthetic diaPASEF or SynchroPASEF .d acquisition from a TSV of analytes. */
package stubs.instrument;

import com.github.luben.zstd.Zstd;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * Usage: TimsTofInstrument [--synchro] analytes.tsv out.d (refuses an existing out.d).
 * TSV columns: precursor m/z, charge, 1/K0, retention time (s), intensity, comma-separated
 * fragment m/z. Writes cycles of one MS1 frame and 4 MS2 frames (window groups 1-4), 0.1 s per
 * frame, at least 40 and on until every analyte has eluted; every frame also holds seeded random
 * background peaks, as a real one does, over the whole m/z range and its windows' scans. diaPASEF group g has windows [700 + 25g, 725 + 25g] on scans [40, 460) and
 * [400 + 25g, 425 + 25g] on scans [460, 880); SynchroPASEF group g has 20 slices, slice s on
 * scans [50 + 40s, 90 + 40s) isolating [900 + 5g - 20s, 925 + 5g - 20s].
 */
public class TimsTofInstrument {
    private static final double MZ_LO = 100, MZ_HI = 1700, IM_LO = 0.6, IM_HI = 1.6;
    private static final int TOF_SAMPLES = 400000, NUM_SCANS = 918, MIN_CYCLES = 40, MS2_FRAMES = 4, NOISE_PEAKS = 2400;
    private static final double FRAME_TIME = 0.1, RT_SIGMA = 1.5, ISOTOPE_STEP = 1.00335, PROTON = 1.007276;
    private static final double SQRT_STEP = (Math.sqrt(MZ_HI) - Math.sqrt(MZ_LO)) / TOF_SAMPLES;
    // Gaussian spreads of a peak, normalised to sum 1: sigma 1.2 over TOF +-3, sigma 4 over scans +-12
    private static final double[] TOF_SPREAD = spread(1.2, 3), SCAN_SPREAD = spread(4, 12);

    public static void main(String[] args) throws Exception {
        boolean synchro = args.length > 0 && args[0].equals("--synchro");
        int first = synchro ? 1 : 0;
        if (args.length != first + 2) {
            System.err.println("usage: TimsTofInstrument [--synchro] <analytes.tsv> <out.d>");
            System.exit(2);
        }
        write(Path.of(args[first]), Path.of(args[first + 1]), synchro);
    }

    /** Writes dotD from the analytes in tsv; an existing dotD is refused, not overwritten. */
    public static void write(Path tsv, Path dotD, boolean synchro) throws IOException, SQLException {
        if (Files.exists(dotD)) {
            throw new FileAlreadyExistsException(dotD.toString());
        }
        // analyte: {m/z, charge, 1/K0, rt, intensity, fragment m/z...}
        List<double[]> analytes = new ArrayList<>();
        for (String line : Files.readAllLines(tsv)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\t");
            String[] fragments = f[5].split(",");
            double[] a = new double[5 + fragments.length];
            for (int i = 0; i < 5; i++) {
                a[i] = Double.parseDouble(f[i].trim());
            }
            for (int i = 0; i < fragments.length; i++) {
                a[5 + i] = Double.parseDouble(fragments[i].trim());
            }
            analytes.add(a);
        }
        // window: {ScanNumBegin, ScanNumEnd, mzLo, mzHi}, per group ordered by ScanNumBegin
        List<List<double[]>> groups = new ArrayList<>();
        for (int g = 0; g < MS2_FRAMES; g++) {
            List<double[]> windows = new ArrayList<>();
            for (int s = 0; s < (synchro ? 20 : 2); s++) {
                int begin = synchro ? 50 + 40 * s : 40 + 420 * s;
                double mzLo = synchro ? 900 + 5 * g - 20 * s : 700 - 300 * s + 25 * g;
                windows.add(new double[]{begin, begin + (synchro ? 40 : 420), mzLo, mzLo + 25});
            }
            groups.add(windows);
        }
        for (double[] a : analytes) {
            int scan = scan(a[2]);
            if (groups.stream().flatMap(List::stream).noneMatch(w -> covers(w, a[0]) && scan >= w[0] && scan < w[1])) {
                System.err.println("Warning: no MS2 window covers the analyte at m/z " + a[0] + ", 1/K0 " + a[2]);
            }
        }

        Files.createDirectories(dotD);
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dotD.resolve("analysis.tdf"));
             OutputStream bin = Files.newOutputStream(dotD.resolve("analysis.tdf_bin"))) {
            c.setAutoCommit(false);
            try (Statement st = c.createStatement()) {
                st.execute("CREATE TABLE GlobalMetadata (Key TEXT PRIMARY KEY, Value TEXT)");
                st.execute("CREATE TABLE Frames (Id INTEGER PRIMARY KEY, Time REAL, MsMsType INTEGER, TimsId INTEGER, NumScans INTEGER, NumPeaks INTEGER)");
                st.execute("CREATE TABLE DiaFrameMsMsInfo (Frame INTEGER PRIMARY KEY, WindowGroup INTEGER)");
                st.execute("CREATE TABLE DiaFrameMsMsWindows (WindowGroup INTEGER, ScanNumBegin INTEGER, ScanNumEnd INTEGER, "
                        + "IsolationMz REAL, IsolationWidth REAL, CollisionEnergy REAL)");
            }
            PreparedStatement meta = c.prepareStatement("INSERT INTO GlobalMetadata VALUES (?, ?)");
            for (Object[] kv : new Object[][]{{"MzAcqRangeLower", MZ_LO}, {"MzAcqRangeUpper", MZ_HI},
                    {"OneOverK0AcqRangeLower", IM_LO}, {"OneOverK0AcqRangeUpper", IM_HI}, {"DigitizerNumSamples", TOF_SAMPLES}}) {
                meta.setString(1, (String) kv[0]);
                meta.setString(2, kv[1].toString());
                meta.executeUpdate();
            }
            PreparedStatement window = c.prepareStatement("INSERT INTO DiaFrameMsMsWindows VALUES (?, ?, ?, ?, ?, ?)");
            for (int g = 0; g < MS2_FRAMES; g++) {
                for (double[] w : groups.get(g)) {
                    window.setInt(1, g + 1);
                    window.setInt(2, (int) w[0]);
                    window.setInt(3, (int) w[1]);
                    window.setDouble(4, (w[2] + w[3]) / 2);
                    window.setDouble(5, w[3] - w[2]);
                    window.setDouble(6, 30);
                    window.executeUpdate();
                }
            }
            PreparedStatement frame = c.prepareStatement("INSERT INTO Frames VALUES (?, ?, ?, ?, ?, ?)");
            PreparedStatement info = c.prepareStatement("INSERT INTO DiaFrameMsMsInfo VALUES (?, ?)");
            long offset = 0;
            double lastRt = analytes.stream().mapToDouble(a -> a[3]).max().orElse(0);
            int cycles = Math.max(MIN_CYCLES, (int) Math.ceil((lastRt + 6 * RT_SIGMA) / (FRAME_TIME * (MS2_FRAMES + 1))));
            for (int id = 1; id <= cycles * (MS2_FRAMES + 1); id++) {
                int position = (id - 1) % (MS2_FRAMES + 1); // 0 = MS1, g + 1 = window group g
                double time = (id - 1) * FRAME_TIME;
                TreeMap<Long, Double> peaks = peaks(analytes, time, position == 0 ? null : groups.get(position - 1));
                addNoise(peaks, new Random(id), position == 0 ? List.of(new double[]{1, NUM_SCANS}) : groups.get(position - 1));
                byte[] block = encode(peaks);
                bin.write(block);
                frame.setInt(1, id);
                frame.setDouble(2, time);
                frame.setInt(3, position == 0 ? 0 : 9);
                frame.setLong(4, offset);
                frame.setInt(5, NUM_SCANS);
                frame.setInt(6, peaks.size());
                frame.executeUpdate();
                if (position > 0) {
                    info.setInt(1, id);
                    info.setInt(2, position);
                    info.executeUpdate();
                }
                offset += block.length;
            }
            c.commit();
        }
    }

    /**
     * Summed intensity per (scan, TOF) cell, keyed scan << 32 | TOF, of one frame at the given
     * time: MS1 (windows null) holds 4 isotopes of every analyte, MS2 its fragments in each window
     * isolating its m/z, restricted to the window's scans. Cells that round below 1 are dropped.
     */
    private static TreeMap<Long, Double> peaks(List<double[]> analytes, double time, List<double[]> windows) {
        TreeMap<Long, Double> peaks = new TreeMap<>();
        for (double[] a : analytes) {
            double apex = a[4] * Math.exp(-Math.pow(time - a[3], 2) / (2 * RT_SIGMA * RT_SIGMA));
            if (apex < 0.01 * a[4]) {
                continue;
            }
            if (windows == null) {
                // isotope heights from a Poisson of lambda = neutral mass / 1800, relative to the mono
                double lambda = (a[0] - PROTON) * a[1] / 1800;
                double height = 1;
                for (int k = 0; k < 4; k++) {
                    add(peaks, a[0] + k * ISOTOPE_STEP / a[1], a[2], apex * height, 0, NUM_SCANS);
                    height *= lambda / (k + 1);
                }
                continue;
            }
            for (double[] w : windows) {
                if (covers(w, a[0])) {
                    for (int i = 5; i < a.length; i++) {
                        add(peaks, a[i], a[2], apex * Math.max(0.5 - 0.05 * (i - 5), 0.05), (int) w[0], (int) w[1]);
                    }
                }
            }
        }
        peaks.values().removeIf(v -> Math.round(v) < 1);
        return peaks;
    }

    /** Background: NOISE_PEAKS single cells of intensity 1 to 5, shared out over the windows' scans. */
    private static void addNoise(TreeMap<Long, Double> peaks, Random random, List<double[]> windows) {
        for (double[] w : windows) {
            for (int i = 0; i < NOISE_PEAKS / windows.size(); i++) {
                long scan = (long) w[0] + random.nextInt((int) (w[1] - w[0]));
                peaks.merge(scan << 32 | random.nextInt(TOF_SAMPLES), 1.0 + random.nextInt(5), Double::sum);
            }
        }
    }

    /** Spreads one peak over TOF x scan cells around its m/z and 1/K0, inside scans [from, to). */
    private static void add(TreeMap<Long, Double> peaks, double mz, double im, double intensity, int from, int to) {
        int tof = (int) Math.round((Math.sqrt(mz) - Math.sqrt(MZ_LO)) / SQRT_STEP);
        int scan = scan(im);
        int dt = TOF_SPREAD.length / 2, ds = SCAN_SPREAD.length / 2;
        for (int s = Math.max(scan - ds, Math.max(from, 1)); s <= scan + ds && s < Math.min(to, NUM_SCANS); s++) {
            for (int t = tof - dt; t <= tof + dt; t++) {
                peaks.merge((long) s << 32 | t, intensity * SCAN_SPREAD[s - scan + ds] * TOF_SPREAD[t - tof + dt], Double::sum);
            }
        }
    }

    /**
     * One frame block: uint32 block length, uint32 scan count, then zstd of byte-planar uint32
     * words (scan count, twice the peak count of scans 1.., then TOF delta and intensity per
     * peak; a scan's TOF indices count from -1).
     */
    private static byte[] encode(TreeMap<Long, Double> peaks) {
        int n = NUM_SCANS + 2 * peaks.size();
        int[] w = new int[n];
        w[0] = NUM_SCANS;
        int pos = NUM_SCANS;
        int scan = -1;
        int tof = -1;
        for (Map.Entry<Long, Double> p : peaks.entrySet()) {
            int s = (int) (p.getKey() >>> 32);
            int t = (int) (long) p.getKey();
            if (s != scan) {
                scan = s;
                tof = -1;
            }
            w[s] += 2;
            w[pos++] = t - tof;
            w[pos++] = (int) Math.round(p.getValue());
            tof = t;
        }
        byte[] raw = new byte[4 * n];
        for (int i = 0; i < n; i++) {
            for (int b = 0; b < 4; b++) {
                raw[b * n + i] = (byte) (w[i] >>> (8 * b));
            }
        }
        byte[] compressed = Zstd.compress(raw);
        ByteBuffer block = ByteBuffer.allocate(8 + compressed.length).order(ByteOrder.LITTLE_ENDIAN);
        block.putInt(8 + compressed.length).putInt(NUM_SCANS).put(compressed);
        return block.array();
    }

    private static boolean covers(double[] window, double mz) {
        return mz >= window[2] && mz <= window[3];
    }

    private static int scan(double im) {
        return (int) Math.round((IM_HI - im) * NUM_SCANS / (IM_HI - IM_LO));
    }

    private static double[] spread(double sigma, int half) {
        double[] w = new double[2 * half + 1];
        double sum = 0;
        for (int i = 0; i < w.length; i++) {
            w[i] = Math.exp(-Math.pow(i - half, 2) / (2 * sigma * sigma));
            sum += w[i];
        }
        for (int i = 0; i < w.length; i++) {
            w[i] /= sum;
        }
        return w;
    }
}
