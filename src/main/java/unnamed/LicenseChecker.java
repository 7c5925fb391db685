package unnamed;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Properties;

/**
 * Reads a licence file of key=value lines: product, customer, mode, expiryDate (yyyy-MM-dd) and
 * signature. Only the commercial edition's branch of main uses it.
 */
public class LicenseChecker {
    public boolean isValid;
    public String product;
    public boolean expired;
    public String expiryDate;
    public String customer;
    public String mode;

    public void load(String path) {
        Properties p = new Properties();
        try (var reader = Files.newBufferedReader(Path.of(path))) {
            p.load(reader);
        } catch (IOException e) {
            isValid = false;
            return;
        }
        product = p.getProperty("product", "");
        customer = p.getProperty("customer", "");
        mode = p.getProperty("mode", "");
        expiryDate = p.getProperty("expiryDate", "");
        try {
            expired = LocalDate.parse(expiryDate).isBefore(LocalDate.now());
        } catch (Exception e) {
            expired = true;
        }
        // This build ships no vendor key to check the signature with, so no licence is valid.
        isValid = false;
    }
}
