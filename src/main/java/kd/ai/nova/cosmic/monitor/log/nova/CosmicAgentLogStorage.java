/*
 * Stores agent execution traces and their spans as rows in two database tables, writing each row
 * on a background thread pool. getRequestContext captures the caller's RequestContext into a map
 * under CONTEXT_KEY, and every writer later reads it back from the logContext it is given.
 * saveTraceStart inserts the main log row, and updateSpan adds one span row per call.
 * updateTraceEnd then reads the main row's start time, sums the token counts found in the span
 * rows, and updates the main row with status, end time, elapsed time and token total. Each write
 * is submitted as its own task, so the end update sees only the span rows that are already stored
 * when its task runs.
 */
package kd.ai.nova.cosmic.monitor.log.nova;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.ai.nova.cosmic.constans.AibaseConstants;
import kd.ai.nova.cosmic.monitor.log.schema.AgentLogSchema;
import kd.ai.nova.cosmic.monitor.log.schema.AgentSpanSchema;
import kd.ai.nova.observation.ObservationDataRequest;
import kd.ai.nova.observation.trace.SpanData;
import kd.ai.nova.observation.trace.TraceData;
import kd.ai.nova.observation.trace.storage.TraceDataStorage;
import kd.ai.nova.util.Assert;
import kd.ai.nova.util.IdGenerator;
import kd.ai.nova.util.JsonParser;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.RequestContextInfo;
import kd.bos.id.ID;
import kd.bos.threads.ThreadPools;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CosmicAgentLogStorage implements TraceDataStorage {

    /**
     * The map key that links getRequestContext to the writers, which look the RequestContext up
     * under this same key.
     */
    private static final String CONTEXT_KEY = "bos.requestContext";
    private static final Logger logger = LoggerFactory.getLogger(CosmicAgentLogStorage.class);

    @Override
    public ObservationDataRequest getRequestContext() {
        // 获取请求上下文
        RequestContext rc = RequestContext.get();
        // Fails at once when no RequestContext is bound to the calling thread, because the
        // background writers depend on it.
        Assert.notNull(rc, "RequestContext cannot be null.");
        // Sized for one entry, since only the request context is stored.
        Map<String, Object> context = new HashMap<String, Object>(1);
        context.put(CONTEXT_KEY, rc);
        // 为每个请求生成新的Id
        Long requestId = IdGenerator.getNextId();
        return new ObservationDataRequest(requestId, rc.getTraceId(), "", context);
    }

    /**
     * 异步保存开始信息，走线程池
     *
     */
    @Override
    public void saveTraceStart(TraceData traceData, Map<String, Object> logContext) {
        // The work is deferred to a pool thread, so logContext must still hold the RequestContext
        // under CONTEXT_KEY when the task runs; the lookup and the getters below run before the
        // try block.
        Runnable runnable = () -> {
            RequestContext rc = (RequestContext)logContext.get(CONTEXT_KEY);
            // Tenant and account are copied from the captured context so they can be bound to the
            // pool thread, which has no request context of its own.
            RequestContextInfo rcs = new RequestContextInfo(rc.getTenantId(), rc.getAccountId());

            // Binds the tenant and account to this pool thread for the DB calls, and closing the
            // resource at the end of the block releases that binding.
            try (AutoCloseable closeable = rcs.setupThreadRequestContext()) {  // 使用 try-with-resources 语法, 确保资源被安全地释放

                String sql = AgentLogSchema.getInsertSql(AgentLogSchema.DEFAULT_AGENT_LOG_TABLE_NAME);  // 插入日志的SQL语句

                // Values follow the 17 columns of AgentLogSchema.getInsertSql in order. Start and
                // end time are both set to now, a null agent name or conversation id is stored as
                // an empty string, and the whole TraceData goes in as JSON for the extend column.
                Object[] args = new Object[] {ID.genLongId(), traceData.getQuery(), traceData.getAgentName() != null ? traceData.getAgentName() : "",
                        rc.getTraceId(), rc.getUserName(),
                        traceData.getStatusCode().name(), traceData.getInternalRequestId(), rc.getTenantId(), rc.getApi3rdAppId(),
                        traceData.getConversationId() != null ? traceData.getConversationId() : "",
                        new Timestamp(new Date().getTime()), new Timestamp(new Date().getTime()), traceData.getSource(),
                        traceData.getTotalTokenCount(), JsonParser.toJson(traceData), rc.getAccountId(), rc.getOrgId()};
                DB.execute(AibaseConstants.DB_ROUTE, sql, args);

            } catch (Exception e) {
                // Errors are only logged and never rethrown, so the caller never learns that the
                // insert failed.
                logger.error("saveChainStart-error:{}", e.getLocalizedMessage());
            }
        };

        // Returns right away; the insert runs later on the "aibase_log" pool.
        ThreadPools.executeOnce("aibase_log", runnable);
    }


    @Override
    public void updateTraceEnd(Long internalRequestId, long endTime, StatusCode statusCode, Map<String, Object> logContext) {
        Runnable r = () -> {
            RequestContext rc = (RequestContext)logContext.get(CONTEXT_KEY);
            RequestContextInfo rcs = new RequestContextInfo(rc.getTenantId(), rc.getAccountId());

            try (AutoCloseable closeable = rcs.setupThreadRequestContext()) {

                // 1. 查询开始时间

                String sql = String.format("SELECT FSTARTTIME FROM %s WHERE FREQUESTID = ?", AgentLogSchema.DEFAULT_AGENT_LOG_TABLE_NAME);

                // The request id is bound as a string here, while the token query below binds the
                // Long.
                Object[] args = new Object[] {String.valueOf(internalRequestId)};

                // Returns the start time in epoch millis. When no main row exists it falls back to
                // endTime, which makes the elapsed time 0; with start 1000 and end 4500 the
                // elapsed value is 3500.
                Long startTime = DB.query(AibaseConstants.DB_ROUTE, sql, args, rs -> {
                    if (rs.next()) {
                        return rs.getTimestamp("FSTARTTIME").getTime();
                    }
                    return endTime;
                });

                // 2. 查询token数量

                sql = String.format("SELECT fattributes FROM %s WHERE %s = ?", AgentLogSchema.DEFAULT_AGENT_NODE_LOG_TABLE_NAME,
                        AgentSpanSchema.COLUMN_INTERNAL_REQUEST_ID);

                args = new Object[] {internalRequestId};

                // Sums "gen_ai.usage.total_tokens" over every span row of the request, and a row
                // without the key counts as 0. Spans with 120, no key, and 30 give 150. A value
                // that is not an integer throws, which is caught below, so the update is skipped.
                int tokenSum = DB.query(AibaseConstants.DB_ROUTE, sql, args, rs -> {
                    List<Integer> tokens = new ArrayList<>();
                    while (rs.next()) {
                        String attributes = rs.getString("fattributes");
                        Map<String, Object> data = JsonParser.fromJson(attributes, Map.class);
                        tokens.add(Integer.parseInt(data.getOrDefault("gen_ai.usage.total_tokens", "0").toString()));
                    }
                    return tokens.stream().filter(Objects::nonNull).mapToInt(Integer::intValue).sum();
                });

                // 3. 更新内容
                sql = getAgentMainUpdateSql(AgentLogSchema.DEFAULT_AGENT_LOG_TABLE_NAME);

                // Order matches getAgentMainUpdateSql: status, end timestamp, elapsed millis,
                // token sum, then the request id in the WHERE clause.
                args = new Object[] {statusCode.name(),
                        new Timestamp(endTime), endTime - startTime, tokenSum, String.valueOf(internalRequestId)};
                DB.execute(AibaseConstants.DB_ROUTE, sql, args);

            } catch (Exception e) {
                logger.error("updateChainEnd-error:{}", e.getLocalizedMessage());
            }
        };


        ThreadPools.executeOnce("aibase_log", r);
    }

    @Override
    public void saveSpan(Long internalRequestId, SpanData spanData, Map<String, Object> logContext) {

    }

    @Override
    public void updateSpan(Long internalRequestId, String spanId, SpanData spanData, Map<String, Object> logContext) {
        // Each call inserts a new span row rather than changing an existing one, and the token sum
        // in updateTraceEnd reads these rows.
        Runnable logRunnable = () -> {
            RequestContext rc = (RequestContext)logContext.get(CONTEXT_KEY);
            RequestContextInfo rcs = new RequestContextInfo(rc.getTenantId(), rc.getAccountId());

            try (AutoCloseable closeable = rcs.setupThreadRequestContext()) {
                String sql = String.format(AgentSpanSchema.INSERT_SQL, AgentLogSchema.DEFAULT_AGENT_NODE_LOG_TABLE_NAME);

                // Follows the 17 columns of AgentSpanSchema.INSERT_SQL in order. Each row gets a
                // new fid, and the span's internal id goes into finternalid, with null stored as
                // 0. A null parent span id is stored as an empty string.
                Object[] args = new Object[] {
                        ID.genLongId(),
                        spanData.getTraceId(), spanData.getSpanId(), spanData.getParentSpanId() != null ? spanData.getParentSpanId() : "",
                        spanData.getSpanKind().name(), spanData.getName(), spanData.getStartTime(), spanData.getEndTime(),
                        JsonParser.toJson(spanData.getAttributes()), JsonParser.toJson(spanData.getEvents()),
                        spanData.getStatus().getCode().name(), spanData.getDepth(), JsonParser.toJson(spanData.getHierarchyPath()),
                        spanData.getInternalId() != null ? spanData.getInternalId() : 0, spanData.getInternalRequestId(),
                        spanData.getIndex(), spanData.getSpanType().name()};
                DB.execute(AibaseConstants.DB_ROUTE, sql, args);

            } catch (Exception e) {
                logger.error("saveInvocationLog-error:{}", e.getLocalizedMessage());
            }
        };

        ThreadPools.executeOnce("aibase_log", logRunnable);
    }

    @Override
    public TraceData getTrace(Long internalRequestId, Map<String, Object> logContext) {
        return null;
    }

    @Override
    public SpanData getSpan(Long internalRequestId, String spanId, Map<String, Object> logContext) {
        return null;
    }

    @Override
    public TraceData getTracesByTraceId(String traceId, Map<String, Object> logContext) {
        return null;
    }

    @Override
    public void delete(Long internalRequestId, Map<String, Object> logContext) {

    }


    /**
     * 获取agent信息更新语句
     *
     * @param tableName 表名
     * @return sql
     */
    public static String getAgentMainUpdateSql(String tableName) {
        // There are five placeholders in this order: status, end time, elapsed, tokens, then the
        // request id. The args array in updateTraceEnd must match that order.
        return String.format("UPDATE %s SET %s = ?, %s = ?,%s = ?,%s=? where %s = ?",
                tableName, AgentLogSchema.COLUMN_STATUS, AgentLogSchema.COLUMN_END_TIME, AgentLogSchema.COLUMN_ELAPSED, AgentLogSchema.COLUMN_TOKENS, AgentLogSchema.COLUMN_REQUEST_ID);
    }


}
