/*
 * Stand-in for the AI framework's span: one step of a traced request. Times are epoch nanos; the
 * attributes map (e.g. "input", "output", "gen_ai.usage.total_tokens") is filled in place.
 */
package kd.ai.nova.observation.trace;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ai.nova.observation.trace.storage.TraceDataStorage.StatusCode;

public class SpanData {

    private final Long internalId;
    private final Long internalRequestId;
    private final String traceId;
    private final String spanId;
    private final String parentSpanId;
    private final SpanType spanType;
    private final SpanKind spanKind;
    private final String name;
    private final Long startTime;
    private final Integer depth;
    private final Integer index;
    private final List<String> hierarchyPath;
    private final Map<String, Object> attributes = new LinkedHashMap<>();
    private final List<Object> events = new ArrayList<>();
    private Long endTime;
    private SpanStatus status = new SpanStatus(StatusCode.UNSET);

    public SpanData(Long internalId, Long internalRequestId, String traceId, String spanId, String parentSpanId,
                    SpanType spanType, SpanKind spanKind, String name, Long startTime, Integer depth, Integer index,
                    List<String> hierarchyPath) {
        this.internalId = internalId;
        this.internalRequestId = internalRequestId;
        this.traceId = traceId;
        this.spanId = spanId;
        this.parentSpanId = parentSpanId;
        this.spanType = spanType;
        this.spanKind = spanKind;
        this.name = name;
        this.startTime = startTime;
        this.depth = depth;
        this.index = index;
        this.hierarchyPath = hierarchyPath;
    }

    public Long getInternalId() {
        return internalId;
    }

    public Long getInternalRequestId() {
        return internalRequestId;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getSpanId() {
        return spanId;
    }

    public String getParentSpanId() {
        return parentSpanId;
    }

    public SpanType getSpanType() {
        return spanType;
    }

    public SpanKind getSpanKind() {
        return spanKind;
    }

    public String getName() {
        return name;
    }

    public Long getStartTime() {
        return startTime;
    }

    public Integer getDepth() {
        return depth;
    }

    public Integer getIndex() {
        return index;
    }

    public List<String> getHierarchyPath() {
        return hierarchyPath;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public List<Object> getEvents() {
        return events;
    }

    public Long getEndTime() {
        return endTime;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    public SpanStatus getStatus() {
        return status;
    }

    public void setStatus(SpanStatus status) {
        this.status = status;
    }
}
