/*
 * Stand-in for the AI framework's message holding a user's message.
 */
package kd.ai.nova.core.data.message;

public class UserMessage extends ChatMessage {

    public UserMessage(String text) {
        super(text);
    }

    @Override
    public ChatMessageType type() {
        return ChatMessageType.USER;
    }
}
