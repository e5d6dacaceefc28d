/*
 * Stand-in for the AI framework's local tool type; the stand-in ChatClient calls no tools.
 */
package kd.ai.nova.core.tool;

public interface ToolCallback {
}
