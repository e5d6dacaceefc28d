/*
 * Stand-in for the AI framework's unchecked exception, thrown for bad settings, failed model calls
 * and JSON errors.
 */
package kd.ai.nova.exceptions;

public class NovaException extends RuntimeException {

    public NovaException(String message) {
        super(message);
    }

    public NovaException(String message, Throwable cause) {
        super(message, cause);
    }
}
