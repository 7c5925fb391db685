/*
 * Writes small timsTOF .d acquisitions into a JUnit temporary directory with TimsTofInstrument
 * from sample TSVs, opens each with RawFileReader and checks the run statistics it derives. These
 * include the layout of MS1 and MS2 frame ids, the retention times, the resolutions and the m/z
 * and 1/K0 ranges. Other tests check SynchroPASEF detection and that a directory without
 * analysis.tdf fails to open and is left without one.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.instrument.TimsTofInstrument;

/** Run statistics of acquisitions that the instrument stand-in writes: cycles of 1 MS1 and 4 MS2 frames, 0.1 s each. */
class RawFileReaderTest {
    @TempDir
    Path dir;

    @Test
    void readsStandardRunStatistics() throws Exception {
        RawFileReader reader = read("standard.tsv", false);
        assertFalse(reader.synchroPasef);
        int cycles = reader.getMs1FrameIds().size();
        assertTrue(cycles >= 20);
        // Each cycle holds four MS2 frames, one per window group, so there are four times as many
        // MS2 ids as MS1 ids.
        assertEquals(4 * cycles, reader.getMs2FrameIds().size());
        for (int i = 0; i < cycles; i++) {
            // Frame ids start at 1 and a cycle takes five ids. For example, cycle 2 has MS1 frame
            // 11 and MS2 frames 12 to 15.
            assertEquals(1 + 5 * i, reader.getMs1FrameIds().get(i));
            // Frames are 0.1 s apart and a cycle has five of them, so the test expects one
            // retention time per MS1 frame, 0.5 s apart.
            assertEquals(0.5 * i, reader.getRetentionTimes().get(i), 1e-9);
        }
        for (int i = 0; i < 4 * cycles; i++) {
            // For example, i = 9 is in cycle 2 at position 1 of that cycle, which gives 2 + 10 + 1
            // = 13.
            assertEquals(2 + 5 * (i / 4) + i % 4, reader.getMs2FrameIds().get(i));
        }
        assertEquals(0.004, reader.getMzResolution(), 1e-12);
        assertEquals(1.0 / 918, reader.getImResolution(), 1e-12);
        assertEquals(918, reader.getScansPerFrame());
        assertEquals(100, reader.getMinMz(), 1e-9);
        assertEquals(1700, reader.getMaxMz(), 1e-9);
        assertEquals(0.6, reader.getMinIm(), 1e-9);
        assertEquals(1.6, reader.getMaxIm(), 1e-9);
    }

    @Test
    void detectsSynchroPasefSlices() throws Exception {
        assertTrue(read("synchro.tsv", true).synchroPasef);
    }

    @Test
    void missingFileFailsWithoutCreatingOne() throws Exception {
        Path dotD = Files.createDirectory(dir.resolve("empty.d"));
        assertThrows(RuntimeException.class, () -> new RawFileReader(dotD.toString(), 1));
        // The failed open must not leave an empty analysis.tdf behind in the directory.
        assertFalse(Files.exists(dotD.resolve("analysis.tdf")));
    }

    private RawFileReader read(String sample, boolean synchro) throws Exception {
        // For example, "standard.tsv" becomes "standard.d". TimsTofInstrument.write refuses an
        // existing directory, so each sample needs its own name.
        Path dotD = dir.resolve(sample.replace(".tsv", ".d"));
        TimsTofInstrument.write(Path.of("stubs", "samples", sample), dotD, synchro);
        return new RawFileReader(dotD.toString(), 1);
    }
}
