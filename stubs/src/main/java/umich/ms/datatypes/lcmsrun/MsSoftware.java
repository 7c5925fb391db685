/* Stand-in for the Batmass-IO data layer, written from its callers in this project. */
package umich.ms.datatypes.lcmsrun;

public class MsSoftware {
    public final String name;
    public final String version;

    public MsSoftware(String name, String version) {
        this.name = name;
        this.version = version;
    }
}
