package unnamed;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Asks the key portal whether a licence key is valid. The portal is named by the system property
 * drabebex.keyServer and is asked with GET ?key=...; it answers HTTP 200 with the body "valid" or
 * "invalid".
 */
public class KeyVerifier {
    public static final String DEFAULT_SERVER = "https://key-portal.example/drabebex/verify";

    /** Returns 1 when the portal says valid, 0 when it says invalid, -1 when it cannot be asked. */
    public static int verify(String key) {
        String server = System.getProperty("drabebex.keyServer", DEFAULT_SERVER);
        try {
            HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
            HttpRequest request = HttpRequest.newBuilder(
                            URI.create(server + "?key=" + URLEncoder.encode(key, StandardCharsets.UTF_8)))
                    .timeout(Duration.ofSeconds(5)).GET().build();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                return -1;
            }
            String body = response.body().trim();
            // Any other status or body is an unexpected answer, not a verdict.
            return body.equals("valid") ? 1 : body.equals("invalid") ? 0 : -1;
        } catch (Exception e) {
            return -1;
        }
    }
}
