/*
 * Stand-in for the AI framework's message holding a system instruction.
 */
package kd.ai.nova.core.data.message;

public class SystemMessage extends ChatMessage {

    public SystemMessage(String text) {
        super(text);
    }

    @Override
    public ChatMessageType type() {
        return ChatMessageType.SYSTEM;
    }
}
