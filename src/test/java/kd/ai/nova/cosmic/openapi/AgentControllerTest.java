/*
 * The published-agents list through AgentController and AgentService.
 */
package kd.ai.nova.cosmic.openapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.ai.nova.cosmic.TestData;
import kd.ai.nova.cosmic.openapi.model.AgentVo;
import kd.bos.context.RequestContext;
import kd.bos.id.ID;
import kd.bos.openapi.common.result.CustomApiResult;

class AgentControllerTest {

    /**
     * Clears the context that TestData.bindContext sets, so the next test starts with none;
     * failsWithoutRequestContext relies on that.
     */
    @AfterEach
    void unbind() {
        RequestContext.set(null);
    }

    @Test
    void listsOnlyPublishedAgentsWithQuestionsAndUrls() {
        long app = TestData.app("demo");
        String published = TestData.unique("nagent");
        String draft = TestData.unique("nagent");
        // The last argument marks the agent as published ("1") or draft ("0"), as the assertions
        // below expect.
        long id = TestData.agent(app, published, "/v2/sse/service/demo/" + published, "1");
        TestData.agent(app, draft, "/v2/sse/service/demo/" + draft, "0");
        // Two question rows share the published agent's id as fid; they are compared as a set
        // below, so fseq order is not asserted.
        TestData.sql("INSERT INTO t_nova_agent_q (fentryid, fid, fseq, fquestion) VALUES (?, ?, 1, 'Who are you?'), (?, ?, 2, 'What can you do?')",
                ID.genLongId(), id, ID.genLongId(), id);
        TestData.bindContext();

        List<AgentVo> agents = new AgentController().getAgents().getData();

        // Only a missing draft number is checked here, because other agents of app demo from
        // earlier tests may also be listed.
        Set<String> numbers = agents.stream().map(AgentVo::getNumber).collect(Collectors.toSet());
        assertFalse(numbers.contains(draft));
        AgentVo agent = agents.stream().filter(a -> a.getNumber().equals(published)).findFirst().orElseThrow();
        assertEquals(String.valueOf(id), agent.getId());
        assertEquals("Agent " + published, agent.getName());
        assertEquals("desc of " + published, agent.getDescription());
        // The url is expected as a fixed prefix followed by the exact path that was stored with
        // the agent.
        assertEquals("http://127.0.0.1:1/ierp/kapi/v2/sse/service/demo/" + published, agent.getUrl());
        assertEquals(Set.of("Who are you?", "What can you do?"), Set.copyOf(agent.getQuestions()));
    }

    @Test
    void failsWithoutRequestContext() {
        TestData.agent(TestData.app("demo"), TestData.unique("nagent"), "/x", "1");
        // With no bound context, getAgents is expected to return a result carrying error code 500
        // and null data instead of throwing.
        CustomApiResult<List<AgentVo>> result = new AgentController().getAgents();
        assertEquals("500", result.getErrorCode());
        assertNull(result.getData());
    }
}
