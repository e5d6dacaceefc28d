/*
 * Chat memory in the database through DBMemoryStore on its default route.
 */
package kd.ai.nova.cosmic.store.memory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.ai.nova.core.data.message.AiMessage;
import kd.ai.nova.core.data.message.ChatMessage;
import kd.ai.nova.core.data.message.ChatMessageType;
import kd.ai.nova.core.data.message.UserMessage;

class DBMemoryStoreTest {

    /**
     * JUnit makes a new test instance for each test method, so each test builds its own store; the
     * memory ids are fixed strings.
     */
    private final DBMemoryStore store = DBMemoryStore.builder().build();

    private static List<String> texts(List<ChatMessage> messages) {
        return messages.stream().map(ChatMessage::getText).collect(Collectors.toList());
    }

    @Test
    void keepsMessagesOfEachMemoryInOrder() throws InterruptedException {
        store.addMessage("m1", new UserMessage("q1"));
        // The pause puts q1 strictly earlier in time than the batch that follows.
        Thread.sleep(5);
        store.addMessages("m1", List.of(new AiMessage("a1"), new UserMessage("q2"), new AiMessage("a2")));
        store.addMessage("m2", new UserMessage("other"));

        // A limit of 3 returns the newest three messages, still oldest first: q1 is dropped and a1
        // leads.
        List<ChatMessage> lastThree = store.getMessages("m1", 3);
        assertEquals(List.of("a1", "q2", "a2"), texts(lastThree));
        // The message type survives the round trip, so a1 comes back as AI rather than as text
        // only.
        assertEquals(ChatMessageType.AI, lastThree.get(0).type());
        assertEquals(List.of("q1", "a1", "q2", "a2"), texts(store.getMessages("m1")));
        assertEquals(4, store.getTotalMessageCount("m1"));
        assertEquals(List.of("other"), texts(store.getMessages("m2")));

        // updateMessages replaces all of m1's messages with the given list.
        store.updateMessages("m1", List.of(new UserMessage("only")));
        assertEquals(List.of("only"), texts(store.getMessages("m1")));
        store.deleteMessages("m1");
        assertEquals(0, store.getTotalMessageCount("m1"));
        // Deleting m1 must leave the messages of m2 untouched.
        assertEquals(1, store.getTotalMessageCount("m2"));
    }

    @Test
    void newestSummaryWins() throws InterruptedException {
        store.saveSummary("s1", "first");
        // The pause makes the second summary strictly newer, and getSummary must return the newest
        // one.
        Thread.sleep(5);
        store.saveSummary("s1", "second");
        assertEquals("second", store.getSummary("s1"));
        store.deleteSummary("s1");
        // After deletion the summary is null, not an empty string.
        assertNull(store.getSummary("s1"));
    }
}
