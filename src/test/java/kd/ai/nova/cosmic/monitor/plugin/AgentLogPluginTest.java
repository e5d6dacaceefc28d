/*
 * The agent log list (AgentLogPlugin) and the chat log form it opens (ChatNodelLogFormPlugin),
 * through the form host stand-in, over a chat that was really logged.
 */
package kd.ai.nova.cosmic.monitor.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.ai.nova.cosmic.TestData;
import kd.ai.nova.cosmic.openapi.DemoChatClientSSEService;
import kd.ai.nova.cosmic.sse.model.ChatParams;
import kd.ai.nova.cosmic.start.AibaseServiceStart;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.id.ID;
import kd.bos.mvc.form.FormView;
import stubs.ModelServer;

class AgentLogPluginTest {

    /**
     * Loads every row in one page and picks the one whose primary key equals the id; orElseThrow
     * fails the test if it is missing.
     */
    private static DynamicObject row(FormView list, Object id) {
        return list.getPage(0, Integer.MAX_VALUE).stream().filter(r -> id.equals(r.getPkValue())).findFirst().orElseThrow();
    }

    /**
     * The control's data is a map whose nodeList holds the root node first and then the spans.
     */
    private static List<Map<String, Object>> nodes(FormView chatLog) {
        CustomControl control = chatLog.getControl("agent_chat_log");
        return ((Map<String, List<Map<String, Object>>>) control.getData()).get("nodeList");
    }

    private static FormView lastShownForm() {
        return FormView.SHOWN_FORMS.get(FormView.SHOWN_FORMS.size() - 1);
    }

    @Test
    void pageShowsLabelsAndSecondsAndDflowOpensItsForm() {
        long id = ID.genLongId();
        // Status ERROR must show the failure label, and an elapsed time of 1500 must be shown as
        // 1,500.
        TestData.sql("INSERT INTO t_nova_agent_chat_log (fid, frequestid, fstatus, felapsedtime, fsource) VALUES (?, '1', 'ERROR', 1500, 'dflow')", id);
        FormView list = FormView.openList("aibase_agent_log");
        DynamicObject row = row(list, id);
        assertEquals("失败", row.get("status"));
        assertEquals("1,500", row.get("elapsedtimes"));

        list.clickHyperLink("requestid", id);
        assertEquals("aibase_agent_dflow_log", lastShownForm().getBillFormId());
    }

    @Test
    void requestLinkOpensTheChatLogTree() throws Exception {
        // The service is started and a context bound before the chat, the context is cleared after
        // it, and the log is read only once its status leaves UNSET.
        new AibaseServiceStart().start();
        TestData.bindContext();
        String content = "log me " + TestData.unique("q");
        ChatParams params = new ChatParams();
        params.setContent(content);
        params.setExtend(Map.of("aiccNumber", TestData.modelService()));
        new DemoChatClientSSEService().chats(params);
        RequestContext.set(null);
        Map<String, Object> log = TestData.awaitChatLog(content);
        FormView list = FormView.openList("aibase_agent_log");
        assertEquals("成功", row(list, log.get("FID")).get("status"));

        list.clickHyperLink("requestid", log.get("FID"));

        FormView chatLog = lastShownForm();
        assertEquals("aibase_agent_chat_log", chatLog.getBillFormId());
        List<Map<String, Object>> nodes = nodes(chatLog);
        // Two nodes: the root built from the request's log row and the one chat-model span of the
        // model call.
        assertEquals(2, nodes.size());
        Map<String, Object> root = nodes.get(0);
        assertEquals("请求ID:" + log.get("FREQUESTID"), root.get("name"));
        assertEquals("成功", root.get("status"));
        assertEquals(String.valueOf(log.get("FELAPSEDTIME")), root.get("elapsedTime"));
        assertEquals(String.valueOf(log.get("FTOKENS")), root.get("tokens"));
        assertEquals(String.valueOf(log.get("FSTARTTIME")), root.get("startTime"));
        assertEquals(content, root.get("inputs"));
        assertEquals(ModelServer.reply(content), root.get("outputs"));
        Map<String, Object> span = nodes.get(1);
        // The span has no parent, so parentSpanId is -1, and it carries the same token count as
        // the whole request.
        assertEquals(-1, span.get("parentSpanId"));
        assertEquals("CHAT_MODEL", span.get("type"));
        assertEquals(log.get("FTOKENS"), span.get("tokens"));
        LocalDateTime spanStart = LocalDateTime.parse((String) span.get("startTime"), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        // The span's start is formatted to whole seconds and only has to lie within a minute of
        // the log's start.
        assertTrue(Duration.between(((Timestamp) log.get("FSTARTTIME")).toLocalDateTime(), spanStart).abs().getSeconds() < 60, spanStart.toString());

        TestData.sql("INSERT INTO t_nova_agent_chat_span_log (fid, fspanid, fname, fstatus, finternalrequestid, findex, fspantype) VALUES (?, 'later', 'later span', 'OK', ?, 99, 'TOOL_CALL')",
                ID.genLongId(), log.get("FREQUESTID"));
        // The inserted span shows up only after refresh, since the control's data is not rebuilt
        // until then; findex 99 places it last.
        assertEquals(2, nodes(chatLog).size());
        chatLog.clickItem("toolbarap", "refresh");
        assertEquals("刷新成功！", FormView.NOTIFICATIONS.get(FormView.NOTIFICATIONS.size() - 1));
        assertEquals(3, nodes(chatLog).size());
        assertEquals("later", nodes(chatLog).get(2).get("spanId"));
    }
}
