/* Stand-in for the SSE serving library's HTTP helpers. */
package kd.ai.httpsse.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import com.fasterxml.jackson.databind.ObjectMapper;

public class HttpUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * The X-Forwarded-For header, or null when absent.
     */
    public static String getForwarded(HttpServletRequest request) {
        return request.getHeader("X-Forwarded-For");
    }

    /**
     * Writes one event whose data is format with the message as a JSON string literal; it neither
     * flushes nor closes, so the caller can still set the status.
     */
    public static void outputOnce(OutputStream out, String message, String format) throws IOException {
        String data = String.format(format, MAPPER.writeValueAsString(message));
        out.write(("data: " + data + "\n\n").getBytes(StandardCharsets.UTF_8));
    }
}
