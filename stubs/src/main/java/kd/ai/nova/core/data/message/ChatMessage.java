/*
 * Stand-in for the AI framework's chat message: a kind and a text.
 */
package kd.ai.nova.core.data.message;

public abstract class ChatMessage {

    private final String text;

    protected ChatMessage(String text) {
        this.text = text;
    }

    public abstract ChatMessageType type();

    public String getText() {
        return text;
    }
}
