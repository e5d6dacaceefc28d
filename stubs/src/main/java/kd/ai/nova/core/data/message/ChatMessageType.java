/*
 * Stand-in for the AI framework's chat message kinds.
 */
package kd.ai.nova.core.data.message;

public enum ChatMessageType {
    SYSTEM, USER, AI
}
