/*
 * Stand-in for the AI framework's span status.
 */
package kd.ai.nova.observation.trace;

import kd.ai.nova.observation.trace.storage.TraceDataStorage.StatusCode;

public class SpanStatus {

    private final StatusCode code;

    public SpanStatus(StatusCode code) {
        this.code = code;
    }

    public StatusCode getCode() {
        return code;
    }
}
