/* Stand-in for the Batmass-IO mzML writer, written from its callers in this project. */
package umich.ms.fileio.filetypes.mzml;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import umich.ms.datatypes.lcmsrun.MsSoftware;
import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.props.Instrument;
import umich.ms.datatypes.scan.props.Polarity;
import umich.ms.datatypes.scan.props.PrecursorInfo;
import umich.ms.datatypes.spectrum.ISpectrum;

/** Writes scans as a plain (not indexed) mzML 1.1.0 file with uncompressed 64-bit arrays. */
public class MZMLWriter {
    private static final String NS = "http://psi.hupo.org/ms/mzml";
    private static final String DP_ID = "dp1";
    /** Names of the native id formats callers may pass; others are written as given. */
    private static final Map<String, String> NATIVE_ID_FORMATS = Map.of(
            "MS:1000768", "Thermo nativeID format",
            "MS:1000777", "spectrum identifier nativeID format",
            "MS:1002818", "Bruker TDF nativeID format");
    /** Accessions of the component names callers use; other names are written as userParams. */
    private static final Map<String, String> COMPONENTS = Map.of(
            "nanoelectrospray", "MS:1000398",
            "quadrupole", "MS:1000081",
            "time-of-flight", "MS:1000084",
            "microchannel plate detector", "MS:1000114",
            "photomultiplier", "MS:1000116");

    /** What a processing method carries into the dataProcessingList. */
    public static class ProcessingMethodType {
        public final int order;
        public final String softwareRef;
        public final Map<String, String> params = new LinkedHashMap<>();

        public ProcessingMethodType(int order, String softwareRef) {
            this.order = order;
            this.softwareRef = softwareRef;
        }
    }

    public static class ProcessingMethod {
        public final ProcessingMethodType processingMethodType;

        public ProcessingMethod(int order, String softwareRef) {
            processingMethodType = new ProcessingMethodType(order, softwareRef);
        }

        /** Written as a userParam of the method. */
        public void addParams(String name, String value) {
            processingMethodType.params.put(name, value);
        }
    }

    private final List<MsSoftware> software;
    private final List<ProcessingMethodType> processingMethods;
    private XMLStreamWriter w;
    private int depth;

    /**
     * processingMethods holds ProcessingMethodType objects. The file is written on one thread, so
     * threads and the flag are unused.
     */
    @SuppressWarnings("unchecked")
    public MZMLWriter(List<MsSoftware> software, String defaultSoftwareRef, List processingMethods, int threads,
                      boolean flag) {
        this.software = software;
        this.processingMethods = processingMethods.isEmpty()
                ? List.of(new ProcessingMethodType(0, defaultSoftwareRef)) : processingMethods;
    }

    public void writeMzML(String sourcePath, String runId, String nativeIdFormat, IScan[] scans, String outputPath,
                          Date date, Map<String, Instrument> instruments) throws IOException, XMLStreamException {
        try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(Paths.get(outputPath)))) {
            w = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
            w.writeStartDocument("UTF-8", "1.0");
            start("mzML", "xmlns", NS, "version", "1.1.0");
            start("cvList", "count", "2");
            empty("cv", "id", "MS", "fullName", "Proteomics Standards Initiative Mass Spectrometry Ontology",
                    "URI", "https://raw.githubusercontent.com/HUPO-PSI/psi-ms-CV/master/psi-ms.obo");
            empty("cv", "id", "UO", "fullName", "Unit Ontology",
                    "URI", "http://ontologies.berkeleybop.org/uo.obo");
            end();

            start("fileDescription");
            start("fileContent");
            cv("MS:1000580", "MSn spectrum", null);
            end();
            Path source = Paths.get(sourcePath).toAbsolutePath();
            start("sourceFileList", "count", "1");
            start("sourceFile", "id", "SF1", "name", String.valueOf(source.getFileName()),
                    "location", source.getParent() == null ? "file:///" : source.getParent().toUri().toString());
            cv(nativeIdFormat, NATIVE_ID_FORMATS.getOrDefault(nativeIdFormat, nativeIdFormat), null);
            end();
            end();
            end();

            start("softwareList", "count", String.valueOf(software.size()));
            for (MsSoftware sw : software) {
                start("software", "id", sw.name, "version", sw.version);
                cv("MS:1000799", "custom unreleased software tool", sw.name);
                end();
            }
            end();

            start("instrumentConfigurationList", "count", String.valueOf(instruments.size()));
            for (Map.Entry<String, Instrument> e : instruments.entrySet()) {
                Instrument ins = e.getValue();
                start("instrumentConfiguration", "id", e.getKey());
                empty("userParam", "name", "instrument model", "value", ins.model);
                // A part may name several components, comma-separated: each gets its own order.
                String[][] parts = {ins.source.split(","), ins.analyzer.split(","), ins.detector.split(",")};
                start("componentList", "count", String.valueOf(parts[0].length + parts[1].length + parts[2].length));
                int order = 1;
                for (int k = 0; k < 3; k++) {
                    for (String name : parts[k]) {
                        component(new String[] {"source", "analyzer", "detector"}[k], order++, name.trim());
                    }
                }
                end();
                end();
            }
            end();

            start("dataProcessingList", "count", "1");
            start("dataProcessing", "id", DP_ID);
            for (ProcessingMethodType pm : processingMethods) {
                start("processingMethod", "order", String.valueOf(pm.order), "softwareRef", pm.softwareRef);
                for (Map.Entry<String, String> p : pm.params.entrySet()) {
                    empty("userParam", "name", p.getKey(), "value", p.getValue());
                }
                end();
            }
            end();
            end();

            // The run id is an xs:ID: folder names such as "2023_x.d" need a leading letter or '_'.
            String id = runId.replaceAll("[^\\w.-]", "_");
            start("run", "id", id.matches("[A-Za-z_].*") ? id : "_" + id,
                    "defaultInstrumentConfigurationRef", instruments.keySet().iterator().next(),
                    "startTimeStamp", date.toInstant().truncatedTo(ChronoUnit.SECONDS).toString(),
                    "defaultSourceFileRef", "SF1");
            start("spectrumList", "count", String.valueOf(scans.length), "defaultDataProcessingRef", DP_ID);
            for (int i = 0; i < scans.length; i++) {
                writeSpectrum(i, scans[i]);
            }
            end();
            end();
            end();
            w.writeEndDocument();
            w.close();
        }
    }

    private void writeSpectrum(int index, IScan scan) throws XMLStreamException {
        ISpectrum spec = scan.getSpectrum();
        double[] mzs = spec == null || spec.getMZs() == null ? new double[0] : spec.getMZs();
        double[] ints = spec == null || spec.getIntensities() == null ? new double[0] : spec.getIntensities();
        start("spectrum", "index", String.valueOf(index), "id", scan.getId(),
                "defaultArrayLength", String.valueOf(mzs.length));
        cv("MS:1000511", "ms level", String.valueOf(scan.getMsLevel()));
        if (scan.getMsLevel() > 1) {
            cv("MS:1000580", "MSn spectrum", null);
        } else {
            cv("MS:1000579", "MS1 spectrum", null);
        }
        if (scan.isCentroided()) {
            cv("MS:1000127", "centroid spectrum", null);
        } else {
            cv("MS:1000128", "profile spectrum", null);
        }
        if (scan.getPolarity() == Polarity.POSITIVE) {
            cv("MS:1000130", "positive scan", null);
        }
        cvCounts("MS:1000505", "base peak intensity", scan.getBasePeakIntensity());

        start("scanList", "count", "1");
        cv("MS:1000795", "no combination", null);
        start("scan");
        if (scan.getRt() != null) {
            cv("MS:1000016", "scan start time", String.valueOf(scan.getRt()), "UO", "UO:0000010", "second");
        }
        cv("MS:1002815", "inverse reduced ion mobility", String.valueOf(scan.getIm()),
                "MS", "MS:1002814", "volt-second per square centimeter");
        if (scan.getScanRange() != null) {
            start("scanWindowList", "count", "1");
            start("scanWindow");
            cvMz("MS:1000501", "scan window lower limit", scan.getScanRange().getLo());
            cvMz("MS:1000500", "scan window upper limit", scan.getScanRange().getHi());
            end();
            end();
        }
        end();
        end();

        PrecursorInfo pi = scan.getPrecursor();
        if (pi != null) {
            start("precursorList", "count", "1");
            start("precursor");
            start("isolationWindow");
            cvMz("MS:1000827", "isolation window target m/z", pi.getMzTarget());
            cvMz("MS:1000828", "isolation window lower offset", pi.getMzTarget() - pi.getMzRangeStart());
            cvMz("MS:1000829", "isolation window upper offset", pi.getMzRangeEnd() - pi.getMzTarget());
            end();
            start("selectedIonList", "count", "1");
            start("selectedIon");
            cvMz("MS:1000744", "selected ion m/z", pi.getMzTarget());
            cv("MS:1000041", "charge state", String.valueOf(pi.getCharge()));
            cvCounts("MS:1000042", "peak intensity", pi.getIntensity());
            end();
            end();
            start("activation");
            cv("MS:1000422", "beam-type collision-induced dissociation", null);
            end();
            end();
            end();
        }

        start("binaryDataArrayList", "count", "2");
        binaryArray(mzs, "MS:1000514", "m/z array", "MS:1000040", "m/z");
        binaryArray(ints, "MS:1000515", "intensity array", "MS:1000131", "number of detector counts");
        end();
        end();
    }

    private void binaryArray(double[] values, String accession, String name, String unitAccession, String unitName)
            throws XMLStreamException {
        ByteBuffer bytes = ByteBuffer.allocate(values.length * 8).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asDoubleBuffer().put(values);
        String encoded = Base64.getEncoder().encodeToString(bytes.array());
        start("binaryDataArray", "encodedLength", String.valueOf(encoded.length()));
        cv("MS:1000523", "64-bit float", null);
        cv("MS:1000576", "no compression", null);
        cv(accession, name, null, "MS", unitAccession, unitName);
        start("binary");
        w.writeCharacters(encoded);
        w.writeEndElement();
        depth--;
        end();
    }

    private void component(String kind, int order, String name) throws XMLStreamException {
        start(kind, "order", String.valueOf(order));
        if (COMPONENTS.containsKey(name)) {
            cv(COMPONENTS.get(name), name, null);
        } else {
            empty("userParam", "name", name);
        }
        end();
    }

    private void cvMz(String accession, String name, double value) throws XMLStreamException {
        cv(accession, name, String.valueOf(value), "MS", "MS:1000040", "m/z");
    }

    private void cvCounts(String accession, String name, double value) throws XMLStreamException {
        cv(accession, name, String.valueOf(value), "MS", "MS:1000131", "number of detector counts");
    }

    private void cv(String accession, String name, String value) throws XMLStreamException {
        empty("cvParam", "cvRef", accession.substring(0, accession.indexOf(':')), "accession", accession,
                "name", name, "value", value == null ? "" : value);
    }

    private void cv(String accession, String name, String value, String unitCvRef, String unitAccession,
                    String unitName) throws XMLStreamException {
        empty("cvParam", "cvRef", "MS", "accession", accession, "name", name, "value", value == null ? "" : value,
                "unitCvRef", unitCvRef, "unitAccession", unitAccession, "unitName", unitName);
    }

    /** Starts an element on a new indented line; attrs are name, value pairs. */
    private void start(String name, String... attrs) throws XMLStreamException {
        w.writeCharacters("\n" + "  ".repeat(depth++));
        w.writeStartElement(name);
        for (int i = 0; i < attrs.length; i += 2) {
            w.writeAttribute(attrs[i], attrs[i + 1]);
        }
    }

    private void empty(String name, String... attrs) throws XMLStreamException {
        w.writeCharacters("\n" + "  ".repeat(depth));
        w.writeEmptyElement(name);
        for (int i = 0; i < attrs.length; i += 2) {
            w.writeAttribute(attrs[i], attrs[i + 1]);
        }
    }

    private void end() throws XMLStreamException {
        w.writeCharacters("\n" + "  ".repeat(--depth));
        w.writeEndElement();
    }
}
