/*
 * Stand-in for the AI framework's observation registry: holds the one trace storage that chat
 * calls report to, or none.
 */
package kd.ai.nova.observation;

import kd.ai.nova.observation.trace.storage.TraceDataStorage;

public final class ObservationFactory {

    private static volatile TraceDataStorage traceStorage;

    private ObservationFactory() {
    }

    /**
     * Replaces any storage registered before.
     */
    public static void registerTraceStorage(TraceDataStorage storage) {
        traceStorage = storage;
    }

    /**
     * Null while no storage is registered, and chat calls then run untraced.
     */
    public static TraceDataStorage getTraceStorage() {
        return traceStorage;
    }
}
