/*
 * Stand-in for the AI framework's trace storage contract: where the traces and spans of chat
 * calls are written. Every writer gets back the context map of getRequestContext.
 */
package kd.ai.nova.observation.trace.storage;

import java.util.Map;

import kd.ai.nova.observation.ObservationDataRequest;
import kd.ai.nova.observation.trace.SpanData;
import kd.ai.nova.observation.trace.TraceData;

public interface TraceDataStorage {

    enum StatusCode {
        UNSET, OK, ERROR
    }

    /**
     * Called on the caller's thread before a traced call; a failure leaves that call untraced.
     */
    ObservationDataRequest getRequestContext();

    void saveTraceStart(TraceData traceData, Map<String, Object> logContext);

    void updateTraceEnd(Long internalRequestId, long endTime, StatusCode statusCode, Map<String, Object> logContext);

    void saveSpan(Long internalRequestId, SpanData spanData, Map<String, Object> logContext);

    void updateSpan(Long internalRequestId, String spanId, SpanData spanData, Map<String, Object> logContext);

    TraceData getTrace(Long internalRequestId, Map<String, Object> logContext);

    SpanData getSpan(Long internalRequestId, String spanId, Map<String, Object> logContext);

    TraceData getTracesByTraceId(String traceId, Map<String, Object> logContext);

    void delete(Long internalRequestId, Map<String, Object> logContext);
}
