/*
 * Trace nodes of a request through AgentTraceLogMapper.getChatNodeLog.
 */
package kd.ai.nova.cosmic.monitor.plugin.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.ai.nova.cosmic.TestData;
import kd.bos.id.ID;

/**
 * Puts trace rows straight into t_nova_agent_chat_trace_log and checks the type, name and order
 * that getChatNodeLog gives back for one request.
 */
class AgentTraceLogMapperTest {

    /**
     * Every row gets the same start time, 1000, so only findex can produce the order the test
     * expects.
     */
    private static void node(long requestId, int index, String type, String name) {
        TestData.sql("INSERT INTO t_nova_agent_chat_trace_log (fid, frequestid, ftype, fname, findex, fstarttime) VALUES (?, ?, ?, ?, ?, ?)",
                ID.genLongId(), requestId, type, name, index, 1000L);
    }

    @Test
    void nodesComeInIndexOrderWithMappedTypes() {
        long requestId = ID.genLongId();
        node(requestId, 5, "AGENT", "Planner");
        node(requestId, 1, "CHAT_MODEL", "ChatModel");
        node(requestId, 3, "LOOP", "ToolCallIteration#2");
        node(requestId, 2, "TOOL_CALL", "search");
        node(requestId, 4, "ADVISOR", "SkillAdvisor");
        node(requestId, 6, "ADVISOR", "DynamicToolRenderAdvisor");
        // This row belongs to a different request id and must not appear in the result.
        node(ID.genLongId(), 0, "CHAT_MODEL", "other request");

        List<Map<String, Object>> nodes = AgentTraceLogMapper.getChatNodeLog(String.valueOf(requestId));

        // The expected types follow findex 1 to 6, not insertion order; the two ADVISOR rows map
        // differently (SkillAdvisor to skill, DynamicToolRenderAdvisor to tool), so the mapping is
        // expected to look at the name as well as the type.
        assertEquals(List.of("model", "tool", "loop", "skill", "agent", "tool"),
                nodes.stream().map(n -> n.get("type")).collect(Collectors.toList()));
        // The LOOP row's name is expected back as a fixed label rather than ToolCallIteration#2,
        // while the other names pass through unchanged.
        assertEquals(List.of("ChatModel", "search", "工具调用", "SkillAdvisor", "Planner", "DynamicToolRenderAdvisor"),
                nodes.stream().map(n -> n.get("name")).collect(Collectors.toList()));
    }
}
