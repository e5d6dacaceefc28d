/*
 * Content types that an AgentMsg may carry; AgentMsg.Builder.build() checks against getNames().
 */
package kd.ai.nova.cosmic.sse.enums;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public enum AgentContentType {
    text;

    public static List<String> getNames() {
        return Arrays.stream(values()).map(Enum::name).collect(Collectors.toList());
    }
}
