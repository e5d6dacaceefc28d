/*
 * Stand-in for the AI framework's message reader: the "type" key of JSON written by
 * ChatMessageSerializer picks the message class, "text" its text.
 */
package kd.ai.nova.core.data.message;

import java.util.Map;

import kd.ai.nova.exceptions.NovaException;
import kd.ai.nova.util.JsonParser;

public final class ChatMessageDeserializer {

    private ChatMessageDeserializer() {
    }

    public static ChatMessage messageFromJson(String json) {
        Map<?, ?> map = JsonParser.fromJson(json, Map.class);
        Object text = map.get("text");
        String value = text == null ? null : text.toString();
        switch (String.valueOf(map.get("type"))) {
            case "USER":
                return new UserMessage(value);
            case "AI":
                return new AiMessage(value);
            case "SYSTEM":
                return new SystemMessage(value);
            default:
                throw new NovaException("Unknown chat message type: " + map.get("type"));
        }
    }
}
