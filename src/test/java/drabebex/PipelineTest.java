/*
 * Runs the whole command line on acquisitions that TimsTofInstrument writes from the sample TSVs,
 * then checks the results. run creates the .d folder and work folder, calls main and returns the
 * mzML path beside the .d folder. checkSpectra parses that mzML and requires, for each analyte
 * line of the sample, some spectrum that matches it within fixed tolerances. The third test
 * inspects the intermediate files in the work folder instead of the mzML.
 */
package drabebex;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import stubs.instrument.TimsTofInstrument;

/** Both full runs on acquisitions that the instrument stand-in writes from the sample TSVs. */
class PipelineTest {
    /**
     * JUnit gives each test a fresh directory, so acquisitions and outputs never carry over
     * between tests.
     */
    @TempDir
    Path dir;

    @Test
    void standardRunWritesSpectraOfEveryAnalyte() throws Exception {
        checkSpectra(run("standard.tsv", false, false), "standard.tsv");
    }

    @Test
    void synchroPasefRunWritesSpectraOfEveryAnalyte() throws Exception {
        checkSpectra(run("synchro.tsv", true, false), "synchro.tsv");
    }

    @Test
    void writeInterWritesIntermediateFiles() throws Exception {
        run("standard.tsv", false, true);
        // list gives plain file names; if the work folder were missing it would return null and
        // List.of would throw.
        String[] names = dir.resolve("work").toFile().list();
        assertTrue(List.of(names).contains("ms1Features.tsv"), List.of(names).toString());
        assertTrue(List.of(names).contains("isotopeGroups.tsv"), List.of(names).toString());
        assertTrue(List.of(names).stream().anyMatch(n -> n.startsWith("tracedPeaks_")), List.of(names).toString());
        // A trace closes three misses after its last peak, so one that ends on the last cycle and
        // starts within its last four was still open when the run ended.
        int lastCycle;
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("runs.d1/sample.d/analysis.tdf"))) {
            // The MS1 frame count minus one is the last cycle as a zero-based index, e.g. 120 MS1
            // frames give cycle 119.
            ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) - 1 FROM Frames WHERE MsMsType = 0");
            rs.next();
            lastCycle = rs.getInt(1);
        }
        boolean openAtEnd = false;
        for (String name : names) {
            if (name.startsWith("tracedPeaks_")) {
                for (String line : Files.readAllLines(dir.resolve("work").resolve(name))) {
                    String[] f = line.split("\t");
                    openAtEnd |= f[1].equals(String.valueOf(lastCycle)) && Integer.parseInt(f[0]) > lastCycle - 4;
                }
            }
        }
        assertTrue(openAtEnd, "no trace open at the last cycle " + lastCycle);
    }

    /** Runs the command line with only -d, -w and -t (and -r 1), from a folder whose name holds ".d". */
    private Path run(String sample, boolean synchro, boolean writeInter) throws Exception {
        Path dotD = dir.resolve("runs.d1").resolve("sample.d");
        Files.createDirectories(dir.resolve("work"));
        // The sample path is relative, so the tests must run with the project root as the working
        // directory.
        TimsTofInstrument.write(Path.of("stubs", "samples", sample), dotD, synchro);
        List<String> args = new ArrayList<>(List.of("-d", dotD.toString(), "-w", dir.resolve("work").toString(), "-t", "4"));
        if (writeInter) {
            args.addAll(List.of("-r", "1"));
        }
        drabeBexMainClass.main(args.toArray(new String[0]));
        // main gets no output path, and the mzML is looked for next to sample.d with _drabebex
        // added to its stem.
        return dotD.resolveSibling("sample_drabebex.mzML");
    }

    /** Every analyte has a spectrum with its precursor m/z, charge, 1/K0, retention time and fragments. */
    private static void checkSpectra(Path mzml, String sample) throws Exception {
        NodeList spectra = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(mzml.toFile())
                .getElementsByTagName("spectrum");
        for (String line : Files.readAllLines(Path.of("stubs", "samples", sample))) {
            // Other lines must supply columns 0 to 3 and 5, namely m/z, charge, 1/K0, retention
            // time and comma-separated fragment m/z values; column 4 is not read.
            if (line.startsWith("#") || line.isBlank()) {
                continue;
            }
            String[] f = line.split("\t");
            double mz = Double.parseDouble(f[0]);
            String charge = f[1].trim();
            double im = Double.parseDouble(f[2]);
            double rt = Double.parseDouble(f[3]);
            boolean found = false;
            for (int i = 0; i < spectra.getLength() && !found; i++) {
                Element s = (Element) spectra.item(i);
                // Precursor and fragment m/z may differ by 0.02, 1/K0 by 0.01 and retention time
                // by 1.5, while the charge must match as text.
                found = Math.abs(Double.parseDouble(cv(s, "MS:1000744")) - mz) <= 0.02
                        && charge.equals(cv(s, "MS:1000041")) && hasFragments(s, f[5].split(","))
                        && Math.abs(Double.parseDouble(cv(s, "MS:1002815")) - im) <= 0.01
                        && Math.abs(Double.parseDouble(cv(s, "MS:1000016")) - rt) <= 1.5;
            }
            assertTrue(found, "no spectrum for analyte " + line);
        }
    }

    private static String cv(Element e, String accession) {
        NodeList params = e.getElementsByTagName("cvParam");
        for (int i = 0; i < params.getLength(); i++) {
            Element p = (Element) params.item(i);
            if (accession.equals(p.getAttribute("accession"))) {
                return p.getAttribute("value");
            }
        }
        // The value -1 still parses as a number, so a spectrum lacking the parameter just fails
        // the comparison instead of throwing.
        return "-1";
    }

    private static boolean hasFragments(Element spectrum, String[] fragments) {
        // The first binaryDataArray is treated as the m/z array and decoded as uncompressed
        // little-endian doubles; any trailing bytes short of eight are ignored.
        Element mzArray = (Element) spectrum.getElementsByTagName("binaryDataArray").item(0);
        ByteBuffer bytes = ByteBuffer.wrap(Base64.getDecoder().decode(
                mzArray.getElementsByTagName("binary").item(0).getTextContent().trim())).order(ByteOrder.LITTLE_ENDIAN);
        List<Double> peaks = new ArrayList<>();
        while (bytes.remaining() >= 8) {
            peaks.add(bytes.getDouble());
        }
        for (String fragment : fragments) {
            double mz = Double.parseDouble(fragment.trim());
            // One expected fragment with no peak within 0.02 is enough to reject the spectrum.
            if (peaks.stream().noneMatch(p -> Math.abs(p - mz) <= 0.02)) {
                return false;
            }
        }
        return true;
    }
}
