/*
 * What the tests share: the model server stand-in, and app, AICC service, agent and open API rows
 * put in as the host's users would.
 */
package kd.ai.nova.cosmic;

import java.util.Map;

import kd.ai.nova.cosmic.constans.AibaseConstants;
import kd.ai.nova.cosmic.util.SQLUtil;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.id.ID;
import stubs.ModelServer;

public final class TestData {

    public static final ModelServer MODEL;

    static {
        try {
            MODEL = ModelServer.start(0);
        } catch (java.io.IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private TestData() {
    }

    /**
     * A number that no other test uses, e.g. nagent1765870000000001.
     */
    public static String unique(String prefix) {
        return prefix + ID.genLongId();
    }

    public static void sql(String sql, Object... params) {
        DB.execute(AibaseConstants.DB_ROUTE, sql, params);
    }

    public static long app(String number) {
        long id = ID.genLongId();
        sql("INSERT INTO t_bos_app (fid, fnumber, fname) VALUES (?, ?, ?)", id, number, number);
        return id;
    }

    /**
     * An enabled AICC service with one enabled instance; returns the service's number.
     */
    public static String aiccService(String kdDataPackage, String modelUrl, String apiKey, String headers, String params) {
        long id = ID.genLongId();
        String number = unique("aicc");
        sql("INSERT INTO t_aicc_service (fid, fnumber, fname, fmodeltype, fconfigmodel, fkddatapackage, fdesc) VALUES (?, ?, ?, 'LLM', 'demo-model', ?, ?)",
                id, number, "Demo " + number, kdDataPackage, "demo service");
        sql("INSERT INTO t_aicc_instance (fentryid, fid, fmodelurl, fapikey, fcustomheader, fcustomparam) VALUES (?, ?, ?, ?, ?, ?)",
                ID.genLongId(), id, modelUrl, apiKey, headers, params);
        return number;
    }

    /**
     * A direct AICC service whose instance points at the model server stand-in.
     */
    public static String modelService() {
        return aiccService("0", MODEL.getBaseUrl(), "base64:c2VjcmV0", null, null);
    }

    /**
     * A published agent served by NovaXiaoKAgentPublish; returns its id.
     */
    public static long agent(long appId, String number, String url, String issync) {
        long id = ID.genLongId();
        sql("INSERT INTO t_nova_agent (fid, fnumber, fname, fdesc, fappid, fclassname, furl, fissync) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                id, number, "Agent " + number, "desc of " + number, appId, "kd.ai.nova.cosmic.openapi.NovaXiaoKAgentPublish", url, issync);
        return id;
    }

    /**
     * A published open API entry served by AibaseSSEServletApi at the url.
     */
    public static void openApi(String number, String url) {
        sql("INSERT INTO t_open_apilist (fid, fnumber, fname, fstatus, fclassname, furlformat) VALUES (?, ?, ?, 'C', ?, ?)",
                ID.genLongId(), number, number, "kd.ai.nova.cosmic.sse.AibaseSSEServletApi", url);
    }

    public static RequestContext bindContext() {
        RequestContext rc = new RequestContext("tenant1", "account1", "tester", "http://127.0.0.1:1/ierp/");
        RequestContext.set(rc);
        return rc;
    }

    /**
     * The chat log row of the query once its trace has ended, waiting up to ten seconds.
     */
    public static Map<String, Object> awaitChatLog(String query) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Map<String, Object> row = SQLUtil.queryDataOne("aidb", "SELECT * FROM t_nova_agent_chat_log WHERE fquery = ? AND fstatus <> 'UNSET'", null, new Object[]{query});
            if (row != null) {
                return row;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no ended chat log for " + query);
    }
}
