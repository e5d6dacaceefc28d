/* Stand-in for the SSE serving library's exception helper. */
package kd.ai.httpsse.utils;

public class ExHandler {
    /**
     * The message of the innermost cause, or its class' simple name when it has no message.
     */
    public static String getFriendlyMessage(Throwable th) {
        Throwable root = th;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        return root.getMessage() != null ? root.getMessage() : root.getClass().getSimpleName();
    }
}
