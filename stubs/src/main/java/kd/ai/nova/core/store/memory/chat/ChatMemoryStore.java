/*
 * Stand-in for the AI framework's chat memory contract: messages and a summary kept per memory id.
 */
package kd.ai.nova.core.store.memory.chat;

import java.util.List;

import kd.ai.nova.core.data.message.ChatMessage;

public interface ChatMemoryStore {

    List<ChatMessage> getMessages(Object memoryId);

    List<ChatMessage> getMessages(Object memoryId, int lastN);

    void updateMessages(Object memoryId, List<ChatMessage> messages);

    void deleteMessages(Object memoryId);

    void addMessage(Object memoryId, ChatMessage message);

    void addMessages(Object memoryId, List<ChatMessage> messages);

    String getSummary(Object memoryId);

    void saveSummary(Object memoryId, String summary);

    void deleteSummary(Object memoryId);

    int getTotalMessageCount(Object memoryId);
}
