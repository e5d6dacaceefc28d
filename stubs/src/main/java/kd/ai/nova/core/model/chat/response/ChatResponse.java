/*
 * Stand-in for the AI framework's chat answer: the AI message (a whole reply or one streamed
 * chunk) and the total token count when the model reported usage with it.
 */
package kd.ai.nova.core.model.chat.response;

import kd.ai.nova.core.data.message.AiMessage;

public class ChatResponse {

    private final AiMessage aiMessage;
    private final Integer totalTokens;

    public ChatResponse(AiMessage aiMessage, Integer totalTokens) {
        this.aiMessage = aiMessage;
        this.totalTokens = totalTokens;
    }

    public AiMessage aiMessage() {
        return aiMessage;
    }

    /**
     * Null when the answer carried no usage, as streamed chunks usually do.
     */
    public Integer totalTokens() {
        return totalTokens;
    }
}
