/* Stand-in for the Batmass-IO version info, written from its callers in this project. */
package umich.ms.msfiletoolbox;

public class MsftbxInfo {
    public static String getVersion() {
        return "stand-in (Batmass-IO not bundled, no native library loaded)";
    }
}
