/*
 * The agent list's SQL export (AgentListPlugin, operation exportsql) through the form host
 * stand-in: one replayable script per agent in a zip.
 */
package kd.ai.nova.cosmic.monitor.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;

import kd.ai.nova.cosmic.TestData;
import kd.ai.nova.cosmic.util.SQLUtil;
import kd.bos.id.ID;
import kd.bos.mvc.form.FormView;

/**
 * Each test seeds agents that carry a question row and a localized name row, runs exportsql on the
 * aibase_agent list, and reads the zip from the last URL in FormView.OPENED_URLS. The first test
 * changes an agent, replays its exported script and checks that the rows are restored. The second
 * test checks the row limit and a selection that matches no agent.
 */
class AgentListPluginTest {

    private static String lastNotification() {
        return FormView.NOTIFICATIONS.get(FormView.NOTIFICATIONS.size() - 1);
    }

    private static long agentWithRows(long app, String number) {
        long id = TestData.agent(app, number, "/v2/sse/service/demo/" + number, "1");
        // The question holds a doubled single quote, so the script replays only if the export
        // escapes quotes.
        TestData.sql("INSERT INTO t_nova_agent_q (fentryid, fid, fseq, fquestion) VALUES (?, ?, 1, 'It''s who?')", ID.genLongId(), id);
        // The name contains %s, and after replay it must still read literally.
        TestData.sql("INSERT INTO t_nova_agent_l (fpkid, fid, flocaleid, fname, fdesc) VALUES (?, ?, 'zh_CN', '助手 %s', 'desc')", "l" + id, id);
        return id;
    }

    private static int count(String table, long id) {
        return ((Number) SQLUtil.queryDataOne("aidb", "SELECT COUNT(*) c FROM " + table + " WHERE fid = ?", null, new Object[]{id}).get("C")).intValue();
    }

    @Test
    void exportsOneReplayableScriptPerAgent() throws Exception {
        long app = TestData.app("demo");
        String first = TestData.unique("nagent");
        String second = TestData.unique("nagent");
        long firstId = agentWithRows(app, first);
        long secondId = agentWithRows(app, second);
        FormView list = FormView.openList("aibase_agent");

        assertTrue(list.doOperation("exportsql", firstId, secondId));

        String zipUrl = FormView.OPENED_URLS.get(FormView.OPENED_URLS.size() - 1);
        Map<String, String> scripts = new HashMap<>();
        try (ZipFile zip = new ZipFile(Paths.get(URI.create(zipUrl)).toFile())) {
            for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                scripts.put(entry.getName(), new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        assertEquals(2, scripts.size());
        // Entry names follow Agent_<id>_<name>(<number>).sql, e.g. Agent_42_Agent
        // nagent7(nagent7).sql.
        String script = scripts.get("Agent_" + firstId + "_Agent " + first + "(" + first + ").sql");
        // Each script starts by deleting the agent row, so it can be run over an agent that
        // already exists.
        assertTrue(script.startsWith("delete from t_nova_agent where FID = " + firstId + ";"), script);

        TestData.sql("UPDATE t_nova_agent SET fname = 'changed' WHERE fid = ?", firstId);
        // Statements are split on a semicolon at a line end; a semicolon left on the last
        // statement is stripped before it runs.
        for (String statement : script.split(";\\R")) {
            if (!statement.isBlank()) {
                // H2's JDBC escape parser wants a space in {ts '...'}.
                TestData.sql(statement.replaceAll(";$", "").replace("{ts'", "{ts '"));
            }
        }
        assertEquals("Agent " + first, SQLUtil.queryDataOne("aidb", "SELECT fname FROM t_nova_agent WHERE fid = ?", null, new Object[]{firstId}).get("FNAME"));
        assertEquals(1, count("t_nova_agent_q", firstId));
        assertEquals(1, count("t_nova_agent_l", firstId));
        assertEquals("助手 %s", SQLUtil.queryDataOne("aidb", "SELECT fname FROM t_nova_agent_l WHERE fid = ?", null, new Object[]{firstId}).get("FNAME"));
    }

    @Test
    void tooManyRowsOrMissingAgentsAreRefused() {
        FormView list = FormView.openList("aibase_agent");
        // 101 ids, one over the limit, are refused before anything is exported.
        assertFalse(list.doOperation("exportsql", IntStream.range(0, 101).mapToObj(i -> (Object) (long) i).toArray()));
        assertEquals("导出数量不能超过100条，请重新选择。", lastNotification());

        int urls = FormView.OPENED_URLS.size();
        // An id with no agent row still makes doOperation return true, but it posts a failure
        // notification and opens no new URL.
        assertTrue(list.doOperation("exportsql", ID.genLongId()));
        assertEquals("导出SQL失败！", lastNotification());
        assertEquals(urls, FormView.OPENED_URLS.size());
    }
}
