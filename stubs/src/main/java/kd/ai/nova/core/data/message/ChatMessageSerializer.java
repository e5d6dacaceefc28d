/*
 * Stand-in for the AI framework's message writer: a message becomes {"type":"USER","text":"..."}.
 */
package kd.ai.nova.core.data.message;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.ai.nova.util.JsonParser;

public final class ChatMessageSerializer {

    private ChatMessageSerializer() {
    }

    public static String messageToJson(ChatMessage message) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("type", message.type().name());
        json.put("text", message.getText());
        return JsonParser.toJson(json);
    }
}
