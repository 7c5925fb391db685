/* Stand-in for the Batmass-IO binding to Bruker's native timsdata library, written from its callers in this project. */
package umich.ms.fileio.filetypes.bruker;

public class Timsdata {
    /** No native library is loaded in this build; frames are decoded in Java. */
    public static String getLoadedLibName() {
        return "stand-in (no native timsdata library loaded)";
    }
}
