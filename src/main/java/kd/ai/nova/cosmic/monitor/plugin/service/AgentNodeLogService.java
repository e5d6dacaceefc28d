/*
 * Supplies the chat log form with the spans of one request.
 */
package kd.ai.nova.cosmic.monitor.plugin.service;

import java.util.List;
import java.util.Map;

import kd.ai.nova.cosmic.monitor.plugin.dao.AgentTraceLogMapper;

public class AgentNodeLogService {

    /**
     * The request's spans in index order; the list is mutable, since the caller inserts a root.
     */
    public List<Map<String, Object>> getChatSpanList(String requestId) {
        return AgentTraceLogMapper.getChatSpanLog(requestId);
    }
}
