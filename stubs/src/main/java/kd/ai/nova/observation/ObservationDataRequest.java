/*
 * Stand-in for the AI framework's per-request trace context, as a trace storage captures it on
 * the caller's thread.
 */
package kd.ai.nova.observation;

import java.util.Map;

public class ObservationDataRequest {

    private final Long requestId;
    private final String traceId;
    private final String sessionId;
    private final Map<String, Object> context;

    public ObservationDataRequest(Long requestId, String traceId, String sessionId, Map<String, Object> context) {
        this.requestId = requestId;
        this.traceId = traceId;
        this.sessionId = sessionId;
        this.context = context;
    }

    public Long getRequestId() {
        return requestId;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public Map<String, Object> getContext() {
        return context;
    }
}
