/* Stand-in for the SSE serving library's settings, read from system properties. */
package kd.ai.httpsse.core;

public class SSEConfig {
    private static final SSEConfig CURRENT = new SSEConfig();

    public static SSEConfig current() {
        return CURRENT;
    }

    /**
     * The format of an error event; its %s receives the message as a JSON string literal.
     */
    public String getEventErrorFormat() {
        return System.getProperty("sse.event.error.format", "{\"status\":false,\"errorMsg\":%s}");
    }
}
