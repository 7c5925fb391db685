/*
 * Builds two start-up lines, one for the OS, core count and physical memory and one for the Java
 * version, vendor and maximum heap, with sizes in GiB to one decimal place.
 */
package unnamed;

import java.lang.management.ManagementFactory;

/** One-line descriptions of the machine and the Java runtime, printed at start-up. */
public class SystemInfo {
    /**
     * Bytes per GiB, so 17179869184 bytes print as 16.0.
     */
    private static final double GIB = 1024.0 * 1024 * 1024;

    public static String getSystemInfo() {
        // The cast to the com.sun.management bean is needed for getTotalMemorySize.
        com.sun.management.OperatingSystemMXBean os =
                (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        return String.format("System: %s %s, %s, %d cores, %.1f GB memory", System.getProperty("os.name"),
                System.getProperty("os.version"), System.getProperty("os.arch"),
                Runtime.getRuntime().availableProcessors(), os.getTotalMemorySize() / GIB);
    }

    public static String getJavaInfo() {
        return String.format("Java: %s (%s), max heap %.1f GB", System.getProperty("java.version"),
                System.getProperty("java.vendor"), Runtime.getRuntime().maxMemory() / GIB);
    }
}
