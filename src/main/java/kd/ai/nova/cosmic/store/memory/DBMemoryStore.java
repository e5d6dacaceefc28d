/*
 * Stores chat history and conversation summaries in two database tables, with rows keyed by the
 * memory id as a string plus tenant and account columns. addMessages serializes each message to
 * JSON and batch-inserts the rows with increasing sort values; getMessages selects the newest rows
 * in descending order and reverses them, so callers get the oldest first. updateMessages replaces
 * a history by deleting and then inserting, and saveSummary appends a summary row whose newest
 * entry getSummary returns. Every database failure is rethrown as a RuntimeException with a fixed
 * message that wraps the cause.
 */
package kd.ai.nova.cosmic.store.memory;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.ai.nova.core.data.message.ChatMessage;
import kd.ai.nova.core.data.message.ChatMessageDeserializer;
import kd.ai.nova.core.data.message.ChatMessageSerializer;
import kd.ai.nova.core.store.memory.chat.ChatMemoryStore;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;

/**
 * Database-based chat memory storage implementation
 * 基于数据库的聊天记忆存储实现
 * 使用 BOS 标准风格 API 和 nova-core SPI 的序列化方法
 */
public class DBMemoryStore implements ChatMemoryStore {

    /**
     * Route used by every statement; it is never null after construction, because the constructor
     * rejects null and Builder.build substitutes a default route.
     */
    private final DBRoute dbRoute;
    /**
     * Detail table with one row per message; the constructor always sets it to DEFAULT_TABLE_NAME.
     */
    private final String tableName;
    /**
     * Summary table with the same column layout as the detail table; it can hold several summaries
     * per memory id.
     */
    private final String summaryTableName;
    /**
     * The constructor fixes both tenantId and accountId to "0", so every insert stamps rows with
     * "0" and every query or delete filters on "0".
     */
    private final String tenantId;
    private final String accountId;

    /**
     * Row limit used by getMessages(Object); getTotalMessageCount is not bounded by it.
     */
    private static final int DEFAULT_MAX_COUNT = 100;
    private static final String DEFAULT_TABLE_NAME = "T_NOVA_CHATMEMORY_STORE";
    // 总结信息表名
    private static final String DEFAULT_SUMMARY_TABLE_NAME = "T_NOVA_CHATMEMORY_SUMMARY";

    // 明细表字段：fid, entryId, content, tenantId, accountId, createTime, updatedTime, sortindex（用于排序）
    private static final String COL_FID = "FID";
    private static final String COL_FENTRYID = "FENTRYID";
    private static final String COL_FCONTENT = "FCONTENT";
    private static final String COL_FTENANTID = "FTENANTID";
    private static final String COL_FACCOUNTID = "FACCOUNTID";
    private static final String COL_FCREATETIME = "FCREATETIME";
    private static final String COL_FUPDATEDTIME = "FUPDATEDTIME";
    /**
     * Holds the epoch-millisecond value computed at insert time; it is the second sort key after
     * FCREATETIME.
     */
    private static final String COL_FSORTINDEX = "FSORTINDEX";

    /**
     * These names are looked up in KSQL_INDEXES before creation, so repeated calls to
     * initializeTable do not create the indexes twice.
     */
    private static final String IDX_FID_NAME = "IDX_NOVA_CHATMEMORY_FID";
    private static final String IDX_SUMMARY_FID_NAME = "IDX_NOVA_CHATMEMORY_SUMMARY_FID";

    /**
     * Throws IllegalArgumentException when the builder has no route; the table names and the
     * tenant and account values are fixed here and cannot be changed afterwards. The tables are
     * then created when they do not exist yet.
     */
    public DBMemoryStore(Builder builder) {
        if (builder.dbRoute == null) {
            throw new IllegalArgumentException("dbRoute must not be null");
        }

        this.dbRoute = builder.dbRoute;
        this.tableName = DEFAULT_TABLE_NAME;
        this.summaryTableName = DEFAULT_SUMMARY_TABLE_NAME;
        this.tenantId = "0";
        this.accountId = "0";
        initializeTable();
    }

    /**
     * 获取会话的所有消息
     * 顺序：从老到新
     */
    @Override
    public List<ChatMessage> getMessages(Object memoryId) {
        // Delegates with a limit of 100, so at most the 100 newest messages are returned, oldest
        // first.
        return getMessages(memoryId, DEFAULT_MAX_COUNT);
    }

    /**
     * 获取会话的最新消息
     * 按创建时间和排序值（sortindex）倒序查询最新 n 条
     * 返回顺序：从老到新
     */
    @Override
    public List<ChatMessage> getMessages(Object memoryId, int lastN) {
        // lastN is an int, so TOP receives a plain number; with lastN of 0 no rows come back.
        // Sorting by create time and then sort index, both descending, picks the newest rows: with
        // stored sort values 1001 to 1005 and lastN 3, the query returns 1005, 1004, 1003.
        String sql = String.format(
                "SELECT TOP %d %s, %s, %s, %s, %s, %s, %s FROM %s " +
                        "WHERE %s = ? AND %s = ? AND %s = ? " +
                        "ORDER BY %s DESC, %s DESC",
                lastN,
                COL_FID, COL_FCONTENT, COL_FTENANTID, COL_FACCOUNTID, COL_FCREATETIME, COL_FUPDATEDTIME, COL_FSORTINDEX,
                tableName,
                COL_FID, COL_FTENANTID, COL_FACCOUNTID,
                COL_FCREATETIME, COL_FSORTINDEX
        );

        // memoryId is turned into a string with String.valueOf in every method, so the keys match
        // across calls; a null id becomes the string "null".
        Object[] params = new Object[]{String.valueOf(memoryId), tenantId, accountId};

        try {
            List<ChatMessage> messages = DB.query(dbRoute, sql, params, rs -> {
                List<ChatMessage> result = new ArrayList<>();
                try {
                    while (rs.next()) {
                        // Column 2 is FCONTENT in the select list; the other selected columns are
                        // not read.
                        String messageJson = rs.getString(2);
                        // 使用 nova-core SPI 的反序列化方法
                        ChatMessage message = ChatMessageDeserializer.messageFromJson(messageJson);
                        result.add(message);
                    }
                    return result;
                } catch (SQLException e) {
                    throw new RuntimeException("Failed to read message from ResultSet", e);
                }
            });

            // Guards against DB.query returning null; the handler above always returns a list.
            if (messages == null) {
                return Collections.emptyList();
            }

            // 反转列表：因为 SQL 是 DESC（从新到老），需要反转为从老到新
            Collections.reverse(messages);
            // The list was reversed in place, so in the lastN 3 example the caller receives the
            // 1003, 1004, 1005 messages in that order.
            return messages;

        } catch (Exception e) {
            // This also catches the RuntimeException thrown inside the result handler, so callers
            // see it nested as the cause.
            throw new RuntimeException("Failed to retrieve messages from database", e);
        }
    }

    /**
     * 更新消息
     */
    @Override
    public void updateMessages(Object memoryId, List<ChatMessage> messages) {
        // Passing null or an empty list only clears the history. If the insert fails, the delete
        // has already run, so the id is left with no messages.
        deleteMessages(memoryId);
        addMessages(memoryId, messages);
    }

    /**
     * 删除指定内存ID的消息
     */
    @Override
    public void deleteMessages(Object memoryId) {
        // Removes every message row for the id under the fixed tenant and account; summary rows
        // are kept, because deleteSummary handles those.
        String sql = String.format("DELETE FROM %s WHERE %s = ? AND %s = ? AND %s = ?",
                tableName, COL_FID, COL_FTENANTID, COL_FACCOUNTID);

        Object[] params = new Object[]{
                String.valueOf(memoryId),
                tenantId,
                accountId
        };

        try {
            DB.execute(dbRoute, sql, params);
        } catch (Exception e) {
            throw new RuntimeException("Failed to delete messages from database", e);
        }
    }

    /**
     * 添加单条消息
     */
    @Override
    public void addMessage(Object memoryId, ChatMessage message) {
        // A one-element list, so this message gets sort value baseTime + 1 in addMessages.
        List<ChatMessage> list = new ArrayList<>(1);
        list.add(message);
        addMessages(memoryId, list);
    }

    /**
     * 批量添加消息
     */
    @Override
    public void addMessages(Object memoryId, List<ChatMessage> messages) {
        // Returns without any database call, so no rows are written.
        if (messages == null || messages.isEmpty()) {
            return;
        }

        // 明细表：批量插入，用于保留完整历史
        // 给每条消息分配递增的排序值，确保顺序可靠性
        String insertSql = String.format(
                "INSERT INTO %s (%s, %s, %s, %s, %s, %s, %s, %s) " +
                        "VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                tableName,
                COL_FID, COL_FENTRYID, COL_FCONTENT, COL_FTENANTID, COL_FACCOUNTID,
                COL_FCREATETIME, COL_FUPDATEDTIME, COL_FSORTINDEX
        );

        // The base time is read once per call, so the messages in one batch differ only by their
        // position.
        long baseTime = System.currentTimeMillis();
        int index = 0;
        List<Object[]> batchParams = new ArrayList<>(messages.size());

        for (ChatMessage message : messages) {
            // 每条消息的排序值 = 基准时间 + 序号（毫秒级递增）
            index++;
            // Example: with baseTime 1000, three messages get 1001, 1002, 1003. FCREATETIME is
            // built from the same value, so ordering by create time and then sort index follows
            // the list order.
            long sortTime = baseTime + index;
            Timestamp currentTime = new Timestamp(sortTime);

            // 使用 nova-core SPI 的序列化方法
            String content = ChatMessageSerializer.messageToJson(message);

            // Values follow the column order of insertSql; each row gets a freshly generated long
            // id in FENTRYID.
            batchParams.add(new Object[]{
                    String.valueOf(memoryId),
                    ID.genLongId(),
                    content,
                    tenantId,
                    accountId,
                    currentTime,
                    currentTime,
                    sortTime
            });
        }

        try {
            // All rows go to the database in one batch call.
            DB.executeBatch(dbRoute, insertSql, batchParams);
        } catch (Exception e) {
            throw new RuntimeException("Failed to insert messages into database", e);
        }
    }

    /**
     * 获取历史总结
     */
    @Override
    public String getSummary(Object memoryId) {
        // Selects only the newest summary row by create time and then sort index; older rows stay
        // in the table.
        String sql = String.format(
                "SELECT TOP 1 %s, %s FROM %s " +
                        "WHERE %s = ? AND %s = ? AND %s = ? " +
                        "ORDER BY %s DESC, %s DESC",
                COL_FID, COL_FCONTENT, summaryTableName,
                COL_FID, COL_FTENANTID, COL_FACCOUNTID,
                COL_FCREATETIME, COL_FSORTINDEX
        );

        Object[] params = new Object[]{
                String.valueOf(memoryId),
                tenantId,
                accountId
        };

        try {
            return DB.query(dbRoute, sql, params, rs -> {
                try {
                    if (rs.next()) {
                        // Returns FCONTENT of the newest row, or null when the id has no summary.
                        return rs.getString(2);
                    }
                    return null;
                } catch (SQLException e) {
                    throw new RuntimeException("Failed to read summary from ResultSet", e);
                }
            });
        } catch (Exception e) {
            throw new RuntimeException("Failed to retrieve summary from database", e);
        }

    }

    /**
     * 保存/更新总结
     */
    @Override
    public void saveSummary(Object memoryId, String summary) {
        // One clock reading supplies both timestamps and the sort index.
        long now = System.currentTimeMillis();

        // Always inserts a new row and never overwrites, so each call adds a summary and
        // getSummary returns the latest one.
        String sql = String.format(
                "INSERT INTO %s (%s, %s, %s, %s, %s, %s, %s, %s) " +
                        "VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                summaryTableName,
                COL_FID, COL_FENTRYID, COL_FCONTENT, COL_FTENANTID, COL_FACCOUNTID,
                COL_FCREATETIME, COL_FUPDATEDTIME, COL_FSORTINDEX
        );

        Timestamp currentTime = new Timestamp(now);
        Object[] params = new Object[]{
                String.valueOf(memoryId),
                ID.genLongId(),
                summary,
                tenantId,
                accountId,
                currentTime,
                currentTime,
                now
        };

        try {
            DB.execute(dbRoute, sql, params);
        } catch (Exception e) {
            throw new RuntimeException("Failed to save summary to database", e);
        }

    }

    /**
     * 删除总结
     */
    @Override
    public void deleteSummary(Object memoryId) {
        // Removes every summary row stored for the id, not only the newest.
        String sql = String.format("DELETE FROM %s WHERE %s = ? AND %s = ? AND %s = ?",
                summaryTableName, COL_FID, COL_FTENANTID, COL_FACCOUNTID);

        Object[] params = new Object[]{
                String.valueOf(memoryId),
                tenantId,
                accountId
        };

        try {
            DB.execute(dbRoute, sql, params);
        } catch (Exception e) {
            throw new RuntimeException("Failed to delete summary from database", e);
        }

    }

    /**
     * 获取消息总数
     */
    @Override
    public int getTotalMessageCount(Object memoryId) {
        // Counts every stored row for the id, which can exceed the 100 rows that
        // getMessages(Object) returns.
        String sql = String.format(
                "SELECT COUNT(*) FROM %s WHERE %s = ? AND %s = ? AND %s = ?",
                tableName, COL_FID, COL_FTENANTID, COL_FACCOUNTID
        );

        Object[] params = new Object[]{
                String.valueOf(memoryId),
                tenantId,
                accountId
        };

        try {
            Integer count = DB.query(dbRoute, sql, params, rs -> {
                try {
                    if (rs.next()) {
                        return rs.getInt(1);
                    }
                    return 0;
                } catch (SQLException e) {
                    throw new RuntimeException("Failed to read message count from ResultSet", e);
                }
            });

            // Falls back to 0 if DB.query returns null.
            return count != null ? count : 0;

        } catch (Exception e) {
            throw new RuntimeException("Failed to get message count from database", e);
        }
    }

    /**
     * Creates each table only when DB.exitsTable reports it missing, with identical eight columns:
     * string id, long entry id, NCLOB content, two string scope columns, two datetimes and a long
     * sort index. The FID indexes are created through an IF NOT EXISTS check, so this can run on
     * tables that already exist.
     */
    private void initializeTable() {
        try {
            // 明细表创建
            if (!DB.exitsTable(this.dbRoute, this.tableName)) {
                // 使用 BOS 标准风格创建表
                // fid(varchar long) + entryId(long) + content(nclob) + tenantId + accountId + createTime + updatedTime + sortindex(long)
                String createTableSql = String.format(
                        "CREATE TABLE %s (" +
                                "%s VARCHAR(500), " +
                                "%s BIGINT, " +
                                "%s NCLOB, " +
                                "%s VARCHAR(200), " +
                                "%s VARCHAR(200), " +
                                "%s DATETIME, " +
                                "%s DATETIME, " +
                                "%s BIGINT" +
                                ")",
                        this.tableName,
                        COL_FID, COL_FENTRYID, COL_FCONTENT, COL_FTENANTID, COL_FACCOUNTID,
                        COL_FCREATETIME, COL_FUPDATEDTIME, COL_FSORTINDEX
                );
                DB.execute(this.dbRoute, createTableSql);
            }

            // 创建fid列索引
            String createIndexSql = String.format(
                    "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '%s') " +
                            "CREATE INDEX %s ON %s(%s)",
                    IDX_FID_NAME, IDX_FID_NAME, this.tableName, COL_FID
            );
            DB.execute(this.dbRoute, createIndexSql);

            // 总结表创建（memoryId + fentryid + content + tenantId + accountId + createTime + updatedTime + sortindex）
            if (!DB.exitsTable(this.dbRoute, this.summaryTableName)) {
                String createSummaryTableSql = String.format(
                        "CREATE TABLE %s (" +
                                "%s VARCHAR(500), " +
                                "%s BIGINT, " +
                                "%s NCLOB, " +
                                "%s VARCHAR(200), " +
                                "%s VARCHAR(200), " +
                                "%s DATETIME, " +
                                "%s DATETIME, " +
                                "%s BIGINT" +
                                ")",
                        this.summaryTableName,
                        COL_FID, COL_FENTRYID, COL_FCONTENT, COL_FTENANTID, COL_FACCOUNTID,
                        COL_FCREATETIME, COL_FUPDATEDTIME, COL_FSORTINDEX
                );
                DB.execute(this.dbRoute, createSummaryTableSql);
            }

            // 创建索引
            String createSummaryIndexSql = String.format(
                    "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '%s') " +
                            "CREATE INDEX %s ON %s(%s)",
                    IDX_SUMMARY_FID_NAME, IDX_SUMMARY_FID_NAME, this.summaryTableName, COL_FID
            );
            DB.execute(this.dbRoute, createSummaryIndexSql);

        } catch (Exception e) {
            // The message names the detail table even when a summary-table step fails.
            throw new RuntimeException("Failed to initialize table: " + tableName, e);
        }
    }

    // =========================================================================
    // Builder
    // =========================================================================

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Carries only the database route that the constructor reads.
     */
    public static class Builder {
        private static final String DEFAULT_ROUTE_KEY = "aidb";
        private DBRoute dbRoute;

        public DBMemoryStore build() {
            if (this.dbRoute == null) {
                // A missing route falls back to the route with key "aidb".
                this.dbRoute = DBRoute.of(DEFAULT_ROUTE_KEY);
            }
            return new DBMemoryStore(this);
        }
    }
}
