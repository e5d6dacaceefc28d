/*
 * Column and table names for the main agent run log, with builders for its parameterized INSERT
 * and UPDATE statements. The table name is placed with String.format, and the values are bound to
 * the ? placeholders in column order.
 */
package kd.ai.nova.cosmic.monitor.log.schema;

/**
 * schema of main agent executed log
 */
public class AgentLogSchema {
    /**
     * The public columns are the ones other classes use to build their own statements, and the
     * private ones are only used inside the SQL built here.
     */
    public static final String COLUMN_ID = "fid";
    private static final String COLUMN_QUERY = "fquery";
    private static final String AGENT_NAME = "fagentname";
    private static final String COLUMN_TRACE_ID = "ftraceid";
    private static final String COLUMN_USER = "fuser";
    public static final String COLUMN_STATUS = "fstatus";
    public static final String COLUMN_REQUEST_ID = "frequestid";
    private static final String COLUMN_TENANT_ID = "ftenantid";
    private static final String COLUMN_APP_ID = "fappid";
    private static final String COLUMN_CONVERSATION_ID = "fconversationid";
    public static final String COLUMN_START_TIME = "fstarttime";
    public static final String COLUMN_END_TIME = "fendtime";
    private static final String COLUMN_SOURCE = "fsource";
    public static final String COLUMN_ELAPSED = "felapsedtime";
    public static final String COLUMN_TOKENS = "ftokens";
    public static final String COLUMN_EXTEND = "fextend";
    public static final String COLUMN_ACCOUNTID = "faccountid";
    public static final String COLUMN_ORGID = "forgid";

    /**
     * Main run table and span table; the storage class reads and writes both.
     */
    public static final String DEFAULT_AGENT_LOG_TABLE_NAME = "t_nova_agent_chat_log";
    public static final String DEFAULT_AGENT_NODE_LOG_TABLE_NAME = "t_nova_agent_chat_span_log";


    /**
     * 获取 agent 信息写入语句
     *
     * @param tableName 表名
     * @return sql
     */
    public static String getInsertSql(String tableName) {
        // Lists 17 columns and 17 placeholders. The args array must follow this exact column
        // order: id, query, agent name, trace id, user, status, request id, tenant, app,
        // conversation, start, end, source, tokens, extend, account, org.
        return String.format("INSERT INTO %s (%s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s,%s,%s,%s) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?,?,?)",
                tableName, COLUMN_ID, COLUMN_QUERY, AGENT_NAME, COLUMN_TRACE_ID, COLUMN_USER, COLUMN_STATUS, COLUMN_REQUEST_ID, COLUMN_TENANT_ID, COLUMN_APP_ID, COLUMN_CONVERSATION_ID,
                COLUMN_START_TIME, COLUMN_END_TIME, COLUMN_SOURCE, COLUMN_TOKENS, COLUMN_EXTEND, COLUMN_ACCOUNTID, COLUMN_ORGID);
    }

    /**
     * 获取 agent 信息更新语句
     *
     * @param tableName 表名
     * @return sql
     */
    public static String getUpdateSql(String tableName) {
        // Binds five values in this order: status, start time, end time and elapsed, with the
        // request id in the WHERE clause.
        return String.format("UPDATE %s SET %s = ?,  %s = ?, %s = ?,%s = ? where %s = ?",
                tableName, COLUMN_STATUS, COLUMN_START_TIME, COLUMN_END_TIME, COLUMN_ELAPSED, COLUMN_REQUEST_ID);
    }
}
