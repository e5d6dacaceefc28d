/*
 * Reads agent trace data for one request from the database and reshapes each row into a plain map
 * for the monitor UI. getChatSpanLog reads span rows, takes inputs, outputs and tokens from their
 * JSON attributes by span type, and formats start times. getChatNodeLog reads trace log rows
 * mostly as strings and normalizes their type through getType. getStatus supplies the display
 * label for status codes and is also used by both plugins. Both queries run on
 * AibaseConstants.DB_ROUTE with the request ID bound as a long, ordered by index.
 */
package kd.ai.nova.cosmic.monitor.plugin.dao;

import java.sql.Date;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.ai.nova.chat.advisor.DynamicToolRenderAdvisor;
import kd.ai.nova.chat.advisor.SkillAdvisor;
import kd.ai.nova.cosmic.constans.AibaseConstants;
import kd.ai.nova.observation.trace.SpanType;
import kd.ai.nova.util.JsonParser;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;

public class AgentTraceLogMapper {
    /**
     * The pattern has second precision, so any fraction of a second is dropped.
     */
    private static final DateTimeFormatter NANO_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public static String getStatus(String statusCode) {
        // Switching on a String dereferences it, so a null code throws NullPointerException rather
        // than reaching default.
        switch (statusCode) {
            case "OK":
                return "成功";
            case "ERROR":
                return "失败";
            case "UNSET":
                return "运行中";
            // Any unknown code, including a different case such as ok, gives "error", since the
            // match is exact.
            default:
                return "error";
        }
    }

    public static List<Map<String, Object>> getChatSpanLog(String requestId) {
        String sql = String.format("SELECT ftraceid, fspanid, fparentspanid, fspankind, fname, fstartepochnanos, fendepochnanos, fattributes, fevents, fstatus, fdepth, fhierarchypath, finternalid, finternalrequestid, findex, fspantype FROM %s WHERE finternalrequestid = ? ORDER BY findex ASC", "t_nova_agent_chat_span_log");
        // Long.parseLong throws NumberFormatException for a null or non-numeric request ID before
        // the query runs.
        return DB.query(AibaseConstants.DB_ROUTE, sql, new Object[]{Long.parseLong(requestId)}, (resultSet -> {
            List<Map<String, Object>> list = new ArrayList<>();
            while (resultSet.next()) {
                Map<String, Object> data = new HashMap<>();
                data.put("spanId", resultSet.getString("fspanid"));
                data.put("parentSpanId", resultSet.getString("fparentspanid"));
                data.put("name", resultSet.getString("fname"));
                // elapsedTime is the raw difference of the two epoch columns, with no unit
                // conversion; for example, end 5000 and start 2000 give 3000.
                data.put("elapsedTime", resultSet.getLong("fendepochnanos") - resultSet.getLong("fstartepochnanos"));

                String attributes = resultSet.getString("fattributes");
                // With blank attributes, the map gets no inputs, outputs or tokens keys at all.
                if (StringUtils.isNotBlank(attributes)) {
                    Map<String, Object> map = JsonParser.fromJson(attributes, Map.class);
                    // Tool call spans use arguments and result as inputs and outputs and carry no
                    // tokens. Every other span type reads input, output and total token usage.
                    if ("TOOL_CALL".equalsIgnoreCase(resultSet.getString("fspantype"))) {
                        data.put("inputs", map.getOrDefault("tool.arguments", ""));
                        data.put("outputs", map.getOrDefault("tool.result", ""));
                    } else {
                        data.put("inputs", map.getOrDefault("input", ""));
                        data.put("outputs", map.getOrDefault("output", ""));
                        data.put("tokens", map.getOrDefault("gen_ai.usage.total_tokens", ""));
                    }
                }
                data.put("status", getStatus(resultSet.getString("fstatus")));
                data.put("type", resultSet.getString("fspantype"));
                data.put("index", resultSet.getInt("findex"));
                data.put("startTime", formatNanos(resultSet.getLong("fstartepochnanos")));
                list.add(data);
            }
            return list;
        }));
    }

    public static String formatNanos(long epochNanos) {
        return Instant.ofEpochSecond(0, epochNanos)
                .atZone(ZoneId.systemDefault()) // 使用系统默认时区
                .format(NANO_FORMATTER);
    }


    public static List<Map<String, Object>> getChatNodeLog(String requestId) {
        String sql = "SELECT fid, frequestid, ftraceid, ftenantid, fappid, ftype, fname, fdescription, finputs, fprocessdata, foutputs, fstatus, ferror, felapsedtime, fstarttime, fendtime, findex, fparentid, fmetadata,ftokens" +
                " FROM t_nova_agent_chat_trace_log WHERE frequestid = ? ORDER BY FINDEX ASC";
        return DB.query(AibaseConstants.DB_ROUTE, sql, new Object[]{Long.parseLong(requestId)}, (resultSet -> {
            List<Map<String, Object>> resultList = new ArrayList<>();
            while (resultSet.next()) {
                Map<String, Object> data = new HashMap<>();
                data.put("id", resultSet.getString("fid"));
                data.put("requestId", resultSet.getString("frequestid"));
                data.put("type", resultSet.getString("ftype"));

                data.put("name", resultSet.getString("fname"));
                data.put("description", resultSet.getString("fdescription"));
                data.put("inputs", resultSet.getString("finputs"));
                data.put("processData", resultSet.getString("fprocessdata"));
                data.put("outputs", resultSet.getString("foutputs"));


                data.put("status", resultSet.getString("fstatus"));
                data.put("error", resultSet.getString("ferror"));
                data.put("elapsedTime", resultSet.getString("felapsedtime"));
                // fstarttime is read as a long and wrapped in java.sql.Date.
                data.put("startTime", new Date(resultSet.getLong("fstarttime")));
                data.put("index", resultSet.getString("findex"));
                data.put("endtime", resultSet.getString("fendtime"));
                data.put("parentId", resultSet.getString("fparentid"));
                data.put("metaData", resultSet.getString("fmetadata"));
                data.put("tokens", resultSet.getString("ftokens"));
                // Must run after name and the raw ftype are stored, because getType reads both
                // from the map and then overwrites type.
                data.put("type", getType(data));

                resultList.add(data);
            }
            return resultList;
        }));
    }

    /**
     * Checks run in a fixed order: a SkillAdvisor name wins over any type, then the CHAT_MODEL,
     * TOOL_CALL and LOOP types, then a DynamicToolRenderAdvisor name, all compared ignoring case.
     * Anything unmatched keeps its own type lowercased, so for example AGENT becomes agent.
     */
    private static String getType(Map<String, Object> data) {

        String name = Objects.toString(data.get("name"), "");
        String type = Objects.toString(data.get("type"), "");

        if (SkillAdvisor.class.getSimpleName().equalsIgnoreCase(name)) {
            type = "skill";
        } else if (SpanType.CHAT_MODEL.name().equalsIgnoreCase(type)) {
            type = "model";
        } else if (SpanType.TOOL_CALL.name().equalsIgnoreCase(type)) {
            type = "tool";
        } else if (SpanType.LOOP.name().equalsIgnoreCase(type)) {
            type = "loop";
            // A LOOP node's name must be an integer once ToolCallIteration# is removed; for
            // example, ToolCallIteration#2 parses to 2. Otherwise parseInt throws out of getType.
            Integer.parseInt(name.replaceAll("ToolCallIteration#", ""));
            // After parsing, the node name is replaced with a fixed tool-call label.
            data.put("name", "工具调用");
        } else if (DynamicToolRenderAdvisor.class.getSimpleName().equalsIgnoreCase(name)) {
            type = "tool";
        }
        return type.toLowerCase();
    }

}
