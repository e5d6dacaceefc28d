/*
 * Stand-in for the AI framework's span types.
 */
package kd.ai.nova.observation.trace;

public enum SpanType {
    AGENT, CHAT_MODEL, TOOL_CALL, LOOP
}
