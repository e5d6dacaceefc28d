/*
 * Stand-in for the AI framework's span kinds: work inside the process or a call to a server.
 */
package kd.ai.nova.observation.trace;

public enum SpanKind {
    INTERNAL, CLIENT
}
