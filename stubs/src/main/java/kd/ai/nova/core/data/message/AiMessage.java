/*
 * Stand-in for the AI framework's message holding the model's reply.
 */
package kd.ai.nova.core.data.message;

public class AiMessage extends ChatMessage {

    public AiMessage(String text) {
        super(text);
    }

    @Override
    public ChatMessageType type() {
        return ChatMessageType.AI;
    }
}
