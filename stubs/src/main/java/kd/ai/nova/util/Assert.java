/*
 * Stand-in for the AI framework's argument checks.
 */
package kd.ai.nova.util;

public final class Assert {

    private Assert() {
    }

    /**
     * Throws IllegalArgumentException with the given message when the value is null.
     */
    public static void notNull(Object value, String message) {
        if (value == null) {
            throw new IllegalArgumentException(message);
        }
    }
}
