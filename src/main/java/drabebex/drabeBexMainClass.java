/*
 * Reads a timsTOF .d acquisition from the command line and turns it into an mzML file of
 * feature-based spectra. main strips the --license and --key arguments and verifies the key, then
 * parses the remaining options with Apache Commons CLI. It hands the parsed values to the
 * constructor, which runs the whole pipeline. RawFileReader gathers frame statistics, and its
 * synchroPasef flag picks one of two paths: MS1 feature extraction per isolation window, then
 * isotope grouping, then MS2 feature detection and mzML writing. Later steps depend on fields set
 * by earlier ones: precursorList from the MS1 step, ms2Window from grouping and ms1Scale from the
 * synchro path.
 */
package drabebex;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;

import umich.ms.fileio.filetypes.bruker.Timsdata;
import umich.ms.msfiletoolbox.MsftbxInfo;

import unnamed.Feature;
import unnamed.FeatureDetector;
import unnamed.FeatureSearcher;
import unnamed.IsolationWindow;
import unnamed.IsotopeGrouper;
import unnamed.KeyVerifier;
import unnamed.LicenseChecker;
import unnamed.Ms1Extractor;
import unnamed.DiaFeatureDetector;
import unnamed.RawFileReader;
import unnamed.SystemInfo;
import unnamed.TdfIsolationIndex;

public class drabeBexMainClass {
    /**
     * Formats the timestamp that starts every log line, using the local time zone and a 24-hour
     * clock.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private String dataFilePath;
    private String workDir;

    /**
     * The window sizes and minimum cell counts go unchanged to the extractors: 1000 and 8 for MS1,
     * 500 and 2 for MS2.
     */
    private int ms1WindowSize = 1000;
    private int ms2WindowSize = 500;
    private int ms1MinCells = 8;
    private int ms2MinCells = 2;

    /**
     * The constructor reassigns this to 20 * 0.001, the same 0.02, before any stage reads it.
     */
    private double mzTolerance = 0.02;

    /**
     * The constructor overwrites this with 0.7, so the isotope grouper always receives 0.7 rather
     * than 0.5.
     */
    private double minCorr = 0.5;
    /**
     * The constructor sets this to 10. groupIsotopes turns it into ms2Window, copying it in mode 1
     * and multiplying it by 1000 in mode 0.
     */
    private double ms2MassTolerance = 0.02;
    /**
     * Overwritten in groupIsotopes before the grouper or anything else reads it, so the initial 20
     * is never passed on.
     */
    private double ms2Window = 20;
    /**
     * Selects how groupIsotopes derives ms2Window from ms2MassTolerance; the constructor fixes it
     * at 1.
     */
    private int toleranceMode = 1;
    private int maxIsotopes = 3;
    /**
     * Replaced in the constructor by the -dI value, which defaults to 0.01 on the command line.
     */
    private double deltaApexIM = 0.01;

    /**
     * Replaced in the constructor by the -dR value; when -dR is absent, main passes 3, not this 5.
     */
    private int deltaApexRT = 5;
    /**
     * Every extractor and the feature searcher get their ion mobility width as 2.4 times the
     * reader's ion mobility resolution.
     */
    private double isolationScale = 2.4;
    /**
     * Multiplies the reader's m/z resolution to give the m/z width; runSynchroPasef resets it to 1
     * before grouping.
     */
    private double ms1Scale = 2;

    // default true
    private boolean massDefectFilter = true;
    //0.1 massDefect, 0.5 corr, 0.3 ms1ms2Corr default
    private double massDefectOffset = 0.1;
    private double ms1ms2Corr = 0.3;
    /**
     * Has no initializer and is always set from -rM, which defaults to 500. It reaches the feature
     * searcher in both paths.
     */
    private int rfMax;

    /**
     * Null until extractMs1 or extractMs1Synchro assigns it, so the MS2 step must run after the
     * MS1 step.
     */
    private ArrayList<IsolationWindow> precursorList;

    /**
     * The optional integer digit means values below one lose their leading zero; 0.5 formats as
     * ".500".
     */
    DecimalFormat decimalFormat = new DecimalFormat("#.000");

    /**
     * Lets IOException from Files.walk and ParseException from the parser leave main without being
     * declared. Either one ends the program with a stack trace.
     */
    @SneakyThrows
    public static void main(String[] args) {
        // Runs before any argument handling, so even a help request prints the version banner.
        printSystemInfo();

        String[] args2;
        // Both branches remove --license and the argument after it. Only this branch reads that
        // argument as a license path and validates the file.
        if("drabeBex-".contains("-Commercial-")){
            String licensePath = null;
            List<String> tempList = new ArrayList<>(args.length);
            for (int i = 0; i < args.length; i += 1) {
                // Matching trims and ignores case, so " --LICENSE" is recognised. A final
                // --license with no value after it is simply dropped.
                if (args[i].trim().equalsIgnoreCase("--license")) {
                    if (i < args.length - 1) {
                        licensePath = args[i+1];
                        // Skips the path so that it is not passed on to the option parser.
                        i += 1;
                    }
                } else {
                    tempList.add(args[i]);
                }
            }

            args2 = tempList.toArray(new String[tempList.size()]);
            // With no path given, Files.walk searches the jar directory and all its
            // subdirectories. The first license*.dat file in walk order is used.
            if(licensePath == null){
                // search all files under the jar directory that start with "license" and end with ".dat"
                List<Path> licenseFiles = Files.walk(getJarDirectory().toPath())
                        .filter(Files::isRegularFile)
                        .filter(p -> p.getFileName().toString().startsWith("license") && p.getFileName().toString().endsWith(".dat"))
                        .collect(Collectors.toList());
                if(licenseFiles.size() > 0){
                    licensePath = licenseFiles.get(0).toAbsolutePath().toString();
                }
            }

            if (licensePath == null) {
                System.out.println("No license file found. Contact XXX to get a license.");
                System.exit(1);
            } else {
                LicenseChecker licenseChecker = new LicenseChecker();
                licenseChecker.load(licensePath);
                // The checks run in a fixed order: file integrity, then a case-insensitive product
                // match, then expiry. The first failure exits with status 1.
                if (!licenseChecker.isValid) {
                    System.err.println("The license (" + licensePath + ") is corrupted.");
                    System.exit(1);
                } else if (!licenseChecker.product.toLowerCase().contains("drabebex")) {
                    System.err.println("The license (" + licensePath + ") is not valid for this product.");
                    System.exit(1);
                } else if (licenseChecker.expired) {
                    System.err.println("The license (" + licensePath + ") has expired. Expiry date: " + licenseChecker.expiryDate + ". Contact XXX to renew the license.");
                    System.exit(1);
                } else {
                    System.out.println("The license (" + licensePath + ") is valid. Customer: " + licenseChecker.customer + ". Mode: " + licenseChecker.mode + ". Expiry date: " + licenseChecker.expiryDate + ".");
                }
            }
        }
        else{
            // Removes --license and its value without reading them, so the option parser never
            // sees an option it does not define.
            List<String> tempList = new ArrayList<>(args.length);
            for (int i = 0; i < args.length; i += 1) {
                if (args[i].trim().equalsIgnoreCase("--license")) {
                    if (i < args.length - 1) {
                        i += 1;
                    }
                } else {
                    tempList.add(args[i]);
                }
            }
            args2 = tempList.toArray(new String[tempList.size()]);
        }

        // remove --key and its value from args
        List<String> tempList2 = new ArrayList<>(args2.length);
        for (int i = 0; i < args2.length; i += 1) {
            // Every --key occurrence is verified separately, so a second key must also pass.
            if (args2[i].trim().equalsIgnoreCase("--key")) {
                if (i < args2.length - 1) {
                    String key = args2[i+1];
                    // Only a return of 1 lets execution continue. A return of 0 means the key was
                    // rejected and -1 means the check could not complete; these and any other
                    // value exit with status 1.
                    int ret = KeyVerifier.verify(key);
                    if(ret == 0) {
                        System.err.println("Invalid license key. Please get a new one from https://key-portal.example/drabebex/");
                        System.exit(1);
                    } else if(ret == -1) {
                        System.err.println("Failed to verify license key. Please check your internet connection or report this problem to the developer.");
                        System.exit(1);
                    } else if(ret == 1) {
                        System.out.println("License key verified.");
                    } else {
                        System.err.println("Unknown error. Please report this problem to the developer.");
                        System.exit(1);
                    }

                    // Skips the key value so it does not reach the option parser.
                    i += 1;
                } else {
                    // A --key given as the last argument has no value, and the program stops here.
                    System.err.println("Please provide a license key. You can get one from https://key-portal.example/drabebex/");
                    System.exit(1);
                }
            } else {
                tempList2.add(args2[i]);
            }
        }
        // From here on, args2 holds only the arguments meant for the Commons CLI options below.
        args2 = tempList2.toArray(new String[tempList2.size()]);

        Options options = new Options();
        options.addOption("d", "dFilePath", true, ".d file path");
        options.addOption("w", "workDir", true, "work directory");
        // Has no default; main parses its value directly, so it must be given.
        options.addOption("t", "threadNum", true, "thread number");
        options.addOption("r", "writeInter", true, "write inter files . 1: write; 0: not write. default: 0");

        options.addOption("dI", "deltaApexIM", true, "Ion mobility delta range for ms1 and ms2 match. default 0.01");
        options.addOption("dR", "deltaApexRT", true, "Apex scan delta range for ms1 and ms2 match. default 3");
        options.addOption("mF", "massDefectFilter", true, "Apply mass defect filter. 1: apply; 0: not apply. default: 1");
        options.addOption("mO", "massDefectOffset", true, "Mass defect offset. default: 0.1");
        options.addOption("mC", "ms1MS2Corr", true, "MS1 and MS2 correlation threshold. default: 0.3");
        options.addOption("rM", "RFMax", true, "Top N peaks in the spectrum. default: 500");

        options.addOption("h", "help", false, "Help");
        // Registers "-help" next to "-h"/"--help" so all three spellings print the help text.
        options.addOption("help", false, "Help");

        CommandLineParser parser = new DefaultParser();
        // Any option not defined above makes the parser throw, and with @SneakyThrows that ends
        // main.
        CommandLine line = parser.parse(options, args2);

        // Also shows help when no defined option was given, e.g. when the only arguments were
        // --license and --key. It then exits with status 0.
        if (line.hasOption("help") || line.hasOption("h") || line.getOptions().length == 0) {
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("Options", options);
            System.exit(0);
        }

        // getOptionValue accepts either the short or the long name, so "deltaApexIM" also covers
        // -dI. A missing tuning option takes the default its help text gives. -t has no default,
        // so a missing -t makes Integer.parseInt throw. For -r and -mF, any value other than
        // exactly "1" means false; an absent -r means 0 and an absent -mF means 1.
        new drabeBexMainClass(line.getOptionValue("d"),
                line.getOptionValue("w"),
                Integer.parseInt(line.getOptionValue("t")),
                Objects.equals(line.getOptionValue("r"), "1"),
                Double.parseDouble(line.getOptionValue("deltaApexIM", "0.01")),
                Integer.parseInt(line.getOptionValue("deltaApexRT", "3")),
                Objects.equals(line.getOptionValue("massDefectFilter", "1"), "1"),
                Double.parseDouble(line.getOptionValue("massDefectOffset", "0.1")),
                Double.parseDouble(line.getOptionValue("ms1MS2Corr", "0.3")),
                Integer.parseInt(line.getOptionValue("RFMax", "500"))
        );
    }

    /**
     * All of the work happens inside this constructor. It stores the settings, fixes the remaining
     * tuning values and calls run, so by the time it returns the mzML file has been written.
     */
    public drabeBexMainClass(String dataFilePath,
                              String workDir,
                              int threadNum,
                              boolean writeInter,
                              double deltaApexIM,
                              int deltaApexRT,
                              boolean massDefectFilter,
                              double massDefectOffset,
                              double ms1MS2Corr,
                              int rfMax) {

        this.dataFilePath = dataFilePath;
        this.workDir = workDir;

        this.deltaApexIM = deltaApexIM;
        this.deltaApexRT = deltaApexRT;
        this.massDefectFilter = massDefectFilter;
        this.massDefectOffset = massDefectOffset;

        this.ms1ms2Corr = ms1MS2Corr;

        this.rfMax = rfMax;

        // These fixed values override the field initializers and have no command-line options.
        this.minCorr = 0.7;
        this.mzTolerance = 20 * 0.001;
        this.toleranceMode = 1;
        this.ms2MassTolerance = 10;
        this.maxIsotopes = 3;

        // Called last so that run and every stage see the fully assigned fields.
        run(threadNum, writeInter);
    }

    private void run(int threadNum, boolean writeInter) {
        log("Start", "INFO");

        // Taken before RawFileReader is built, so the total run time includes reading the raw file
        // statistics.
        long start = System.nanoTime();

        RawFileReader fileReader = new RawFileReader(dataFilePath, threadNum);
        log(String.format("Collected raw file statistics in %.2f s",
                (System.nanoTime() - start) * 0.000_000_001), "INFO");

        // The reader's flag decides whether the synchro path (TdfIsolationIndex and
        // FeatureDetector) or the standard path (Ms1Extractor and DiaFeatureDetector) runs.
        if (fileReader.synchroPasef) {
            log("Found SynchroPASEF file", "INFO");
            runSynchroPasef(fileReader, threadNum, writeInter, start);
        } else {
            runStandard(fileReader, threadNum, writeInter, start);
        }
    }

    private void runStandard(RawFileReader fileReader, int threadNum, boolean writeInter, long start) {
        long stageStart = System.nanoTime();
        // Must come first: besides returning the features, it assigns precursorList, which
        // extractMs2 passes to the detector.
        HashMap<IsolationWindow, ArrayList<Feature>> ms1Features = extractMs1(fileReader, threadNum, writeInter);
        log(String.format("Extracted MS1 data in %.2f s",
                (System.nanoTime() - stageStart) * 0.000_000_001), "INFO");

        stageStart = System.nanoTime();
        HashMap<IsolationWindow, ArrayList<Feature>> groupedFeatures = groupIsotopes(ms1Features, threadNum, writeInter, fileReader);
        // Only asks the JVM to reclaim memory between stages; the JVM may ignore it.
        System.gc();
        log(String.format("Grouped isotopes in %.2f s ",
                (System.nanoTime() - stageStart) * 0.000_000_001), "INFO");

        // The start time is taken at the call, so the MS2 log line measures only the MS2 stage.
        extractMs2(fileReader, threadNum, writeInter, ms1Features, groupedFeatures, System.nanoTime());
        System.gc();

        // Nanoseconds times 1e-9 give seconds, and dividing by 60 gives minutes; for example, 90e9
        // ns prints as 1.50 min.
        log(String.format("Total run time: %.2f min ",
                (System.nanoTime() - start) * 0.000_000_001 / 60), "INFO");
    }

    private void runSynchroPasef(RawFileReader fileReader, int threadNum, boolean writeInter, long start) {
        // groupIsotopes multiplies the m/z resolution by ms1Scale, so this makes the grouper use
        // the unscaled resolution. The synchro extraction and detection steps pass that resolution
        // directly.
        ms1Scale = 1;

        long stageStart = System.nanoTime();
        HashMap<IsolationWindow, ArrayList<Feature>> ms1Features = extractMs1Synchro(fileReader, threadNum, writeInter);
        log(String.format("Extracted MS1 data in %.2f s",
                (System.nanoTime() - stageStart) * 0.000_000_001), "INFO");

        stageStart = System.nanoTime();
        HashMap<IsolationWindow, ArrayList<Feature>> groupedFeatures = groupIsotopes(ms1Features, threadNum, writeInter, fileReader);
        System.gc();
        log(String.format("Grouped isotopes in %.2f s ",
                (System.nanoTime() - stageStart) * 0.000_000_001), "INFO");

        extractMs2Synchro(fileReader, threadNum, writeInter, ms1Features, groupedFeatures, System.nanoTime());
        System.gc();

        log(String.format("Total run time: %.2f min ",
                (System.nanoTime() - start) * 0.000_000_001 / 60), "INFO");
    }

    /**
     * Every level, including errors, goes to standard output as "timestamp [LEVEL] - message".
     */
    public static void log(String msg, String level) {
        System.out.println(dateFormat.format(new Date(System.currentTimeMillis())) + " [" + level + "] - "
                + msg);
    }

    private HashMap<IsolationWindow, ArrayList<Feature>> extractMs1(RawFileReader fileReader, int threadNum, boolean writeInter) {
        ArrayList<Integer> ms1FrameIds = fileReader.getMs1FrameIds();
        ArrayList<Integer> ms2FrameIds = fileReader.getMs2FrameIds();
        ArrayList<Double> retentionTimes = fileReader.getRetentionTimes();

        // With the defaults, an m/z resolution of 0.01 gives a 0.02 m/z width (2 × 0.01), and an
        // ion mobility resolution of 0.01 gives 0.024.
        Ms1Extractor ms1Extractor = new Ms1Extractor(dataFilePath, ms1Scale * fileReader.getMzResolution(),
                isolationScale * fileReader.getImResolution(), fileReader.getScansPerFrame(), ms1FrameIds, ms2FrameIds, retentionTimes,
                workDir, ms1WindowSize, ms1MinCells, threadNum);

        ms1Extractor.extract();
        // Read only after extract(), because the isolation windows come from the extraction run.
        precursorList = ms1Extractor.getIsolationWindows();

        if (writeInter) {
            ms1Extractor.writeResults();
        }

        // The result is keyed by isolation window; the grouping and MS2 steps both receive this
        // map.
        return ms1Extractor.getFeatures();
    }

    private HashMap<IsolationWindow, ArrayList<Feature>> groupIsotopes(HashMap<IsolationWindow, ArrayList<Feature>> ms1Features, int threadNum, boolean writeInter, RawFileReader fileReader) {
        ArrayList<Double> retentionTimes = fileReader.getRetentionTimes();

        // For example, a tolerance of 0.01 in mode 0 gives 0.01 * 1000 = 10. With the fixed mode 1
        // and tolerance 10, ms2Window is 10.
        if (toleranceMode == 0) {
            ms2Window = ms2MassTolerance * 1000;
        } else {
            ms2Window = ms2MassTolerance;
        }

        // The grouper takes the ungrouped MS1 features and the ms2Window computed just above. It
        // also uses the same scaled m/z and ion mobility widths as the extraction.
        IsotopeGrouper isotopeGrouper = new IsotopeGrouper(ms1Features,
                1,
                4,
                ms1Scale * fileReader.getMzResolution(),
                isolationScale * fileReader.getImResolution(),
                retentionTimes,
                threadNum,
                workDir,
                ms2Window,
                mzTolerance,
                maxIsotopes,
                massDefectFilter,
                massDefectOffset,
                minCorr);
        isotopeGrouper.group();

        if (writeInter) {
            isotopeGrouper.writeGroups();
        }

        // The grouped map is passed to the MS2 step together with the ungrouped map, not in place
        // of it.
        return isotopeGrouper.getGroups();
    }

    private void extractMs2(RawFileReader fileReader, int threadNum, boolean writeInter, HashMap<IsolationWindow, ArrayList<Feature>> ms1Features, HashMap<IsolationWindow, ArrayList<Feature>> groupedFeatures, long ms2spectrumTime) {
        ArrayList<Integer> ms1FrameIds = fileReader.getMs1FrameIds();
        ArrayList<Integer> ms2FrameIds = fileReader.getMs2FrameIds();
        ArrayList<Double> retentionTimes = fileReader.getRetentionTimes();
        // At least two MS1 frames are required, otherwise get(1) throws. For example, MS1 frame
        // ids 1 and 11 give a step of 10.
        int frameStep = ms1FrameIds.get(1) - ms1FrameIds.get(0);

        // The searcher uses the same scaled ion mobility and m/z widths as the MS1 step. It also
        // gets the apex deltas, the correlation threshold and the top-N peak limit from the
        // command line.
        FeatureSearcher featureSearcher = new FeatureSearcher(fileReader.getImResolution() * isolationScale, deltaApexIM,
                deltaApexRT, ms1ms2Corr, rfMax, ms1Scale * fileReader.getMzResolution());
        // The detector takes both feature maps, the searcher and precursorList, so it needs the
        // MS1 and grouping stages to have finished.
        DiaFeatureDetector diaFeatureDetector = new DiaFeatureDetector(ms1FrameIds,
                ms1Scale * fileReader.getMzResolution(),
                isolationScale * fileReader.getImResolution(),
                frameStep,
                ms2FrameIds,
                ms2WindowSize,
                ms2MinCells,
                3,
                3,
                fileReader.getMinIm(),
                fileReader.getMaxIm(),
                fileReader.getMinMz(),
                fileReader.getMaxMz(),
                dataFilePath,
                workDir,
                threadNum,
                massDefectFilter,
                massDefectOffset,
                ms1Features,
                groupedFeatures,
                featureSearcher,
                retentionTimes,
                precursorList, "1.3.3"
        );

        // Must run before writeMzML, which writes what detection produced; writing is timed
        // separately.
        diaFeatureDetector.detectFeatures();
        log(String.format("Extracted MS2 data in %.2f s ",
                (System.nanoTime() - ms2spectrumTime) * 0.000_000_001), "INFO");

        long start = System.nanoTime();
        diaFeatureDetector.writeMzML();
        log(String.format("Wrote mzML file in %.2f s ",
                (System.nanoTime() - start) * 0.000_000_001), "INFO");

        // Trace files are written only when -r is exactly "1".
        if (writeInter) {
            diaFeatureDetector.writeTraces();
        }
    }

    private HashMap<IsolationWindow, ArrayList<Feature>> extractMs1Synchro(RawFileReader fileReader, int threadNum, boolean writeInter) {
        ArrayList<Integer> ms1FrameIds = fileReader.getMs1FrameIds();

        // Unlike Ms1Extractor, this gets the unscaled m/z resolution, while ion mobility is still
        // scaled by 2.4.
        TdfIsolationIndex tdfIsolationIndex = new TdfIsolationIndex(dataFilePath,
                fileReader.getMzResolution(),
                isolationScale * fileReader.getImResolution(),
                fileReader.getScansPerFrame(),
                ms1FrameIds,
                ms1WindowSize,
                ms1MinCells,
                threadNum);

        // The bins serve as precursorList and are read before collectFeatures builds the
        // per-window feature map.
        precursorList = tdfIsolationIndex.getBins();

        return tdfIsolationIndex.collectFeatures();
    }

    private void extractMs2Synchro(RawFileReader fileReader, int threadNum, boolean writeInter, HashMap<IsolationWindow, ArrayList<Feature>> ms1Features, HashMap<IsolationWindow, ArrayList<Feature>> groupedFeatures, long ms2spectrumTime) {
        ArrayList<Integer> ms1FrameIds = fileReader.getMs1FrameIds();
        ArrayList<Integer> ms2FrameIds = fileReader.getMs2FrameIds();
        ArrayList<Double> retentionTimes = fileReader.getRetentionTimes();
        // One less than the gap between the first two MS1 frame ids; ids 1 and 11 give 9 here,
        // against 10 on the standard path.
        int frameStep = ms1FrameIds.get(1) - ms1FrameIds.get(0) - 1;

        // Built with the unscaled m/z resolution, matching the synchro MS1 step.
        FeatureSearcher featureSearcher = new FeatureSearcher(fileReader.getImResolution() * isolationScale, deltaApexIM,
                deltaApexRT, ms1ms2Corr, rfMax, fileReader.getMzResolution());
        FeatureDetector featureDetector = new FeatureDetector(ms1FrameIds,
                fileReader.getMzResolution(),
                isolationScale * fileReader.getImResolution(),
                frameStep,
                ms2FrameIds,
                ms2WindowSize,
                ms2MinCells,
                3,
                3,
                dataFilePath,
                threadNum,
                ms1Features,
                groupedFeatures,
                featureSearcher,
                retentionTimes,
                precursorList, "1.3.3"
        );

        // Measures from the time passed in by runSynchroPasef up to this point, which covers
        // building the detector.
        log(String.format("Extracted MS2 data in %.2f s ",
                (System.nanoTime() - ms2spectrumTime) * 0.000_000_001), "INFO");

        long start = System.nanoTime();

        // The output is tied to the input through the data file path, which is passed in here.
        featureDetector.writeMzML(dataFilePath);
        log(String.format("Wrote mzML file in %.2f s ",
                (System.nanoTime() - start) * 0.000_000_001), "INFO");
    }

    /**
     * Only the two system-info calls are guarded. If either fails, a one-line note goes to
     * standard error and startup continues.
     */
    private static void printSystemInfo() {
        System.out.println("drabeBex version drabeBex-1.3.3");
        System.out.println("Batmass-IO version " + MsftbxInfo.getVersion());
        System.out.println("timsdata library version " + Timsdata.getLoadedLibName());
        System.out.println("(c) Example University");
        System.out.println("timdTOF .d reading tool. Copyright (c) 2022 by Bruker Daltonics GmbH & Co. KG. All rights reserved.");
        try {
            System.out.println(SystemInfo.getSystemInfo());
        } catch (Exception e) {
            System.err.println("Could not get system info");
        }
        try {
            System.out.println(SystemInfo.getJavaInfo());
        } catch (Exception e) {
            System.err.println("Could not get java info");
        }
    }

    /** Find the parent directory of the jar file. Returns the directory itself if running from IDE. **/
    private static File getJarDirectory() {
        try {
            // URL decoding turns escapes such as %20 in the code source path back into spaces
            // before it is used as a file path.
            String jarPath = URLDecoder.decode(drabeBexMainClass.class.getProtectionDomain().getCodeSource().getLocation().getPath(), "UTF-8");
            // Check if the partition is within the URI
            if (jarPath.startsWith("/") && jarPath.length() > 2 && jarPath.charAt(2) == ':') {
                // A Windows-style location such as "/C:/tools/app.jar" becomes "C:/tools/app.jar",
                // which File can resolve.
                jarPath = jarPath.substring(1);
            }
            File jarFile = new File(jarPath);
            // This tells the three cases apart: a class directory, a .jar file, or any other
            // location, which falls back to the working directory.
            if (jarFile.isDirectory()) {
                // Running from IDE, so return the directory itself
                return jarFile;
            } else if (jarFile.getName().toLowerCase().endsWith(".jar")) {
                // Running from JAR, so return the parent directory of the JAR file
                return jarFile.getParentFile();
            } else {
                // Not running from JAR, so return the current directory
                return new File(".");
            }
        } catch (Exception e) {
            // Any failure, such as a missing code source, ends the program with status 1 after
            // printing the stack trace.
            System.err.println("Error getting jar parent directory: " + e.getMessage());
            e.printStackTrace();
            System.exit(1);
        }
        // Required by the compiler, since the catch block ends with System.exit rather than a
        // return.
        return null;
    }
}
