/* Stand-in for the SSE serving library's string helper. */
package kd.ai.httpsse.utils;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
