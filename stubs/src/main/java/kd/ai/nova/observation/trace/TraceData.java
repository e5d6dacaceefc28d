/*
 * Stand-in for the AI framework's trace: one traced request, as a bean that Jackson can write.
 * startTime is epoch millis.
 */
package kd.ai.nova.observation.trace;

import kd.ai.nova.observation.trace.storage.TraceDataStorage.StatusCode;

public class TraceData {

    private Long internalRequestId;
    private String traceId;
    private String query;
    private String agentName;
    private String conversationId;
    private String source;
    private StatusCode statusCode;
    private Long startTime;
    private Integer totalTokenCount;

    public Long getInternalRequestId() {
        return internalRequestId;
    }

    public void setInternalRequestId(Long internalRequestId) {
        this.internalRequestId = internalRequestId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getAgentName() {
        return agentName;
    }

    public void setAgentName(String agentName) {
        this.agentName = agentName;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public StatusCode getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(StatusCode statusCode) {
        this.statusCode = statusCode;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public Integer getTotalTokenCount() {
        return totalTokenCount;
    }

    public void setTotalTokenCount(Integer totalTokenCount) {
        this.totalTokenCount = totalTokenCount;
    }
}
