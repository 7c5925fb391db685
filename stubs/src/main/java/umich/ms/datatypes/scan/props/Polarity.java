/* Stand-in for the Batmass-IO data layer, written from its callers in this project. */
package umich.ms.datatypes.scan.props;

public enum Polarity {
    POSITIVE
}
