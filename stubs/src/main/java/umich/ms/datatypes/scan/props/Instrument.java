/* Stand-in for the Batmass-IO data layer, written from its callers in this project. */
package umich.ms.datatypes.scan.props;

public class Instrument {
    public final String manufacturer;
    public final String model;
    public final String source;
    public final String analyzer;
    public final String detector;

    public Instrument(String manufacturer, String model, String source, String analyzer, String detector) {
        this.manufacturer = manufacturer;
        this.model = model;
        this.source = source;
        this.analyzer = analyzer;
        this.detector = detector;
    }
}
