/* Stand-in for the SSE serving library's service contract: the items to stream for a request. */
package kd.ai.httpsse.service;

import kd.ai.httpsse.core.KIterator;

public interface SSEService {
    /**
     * Takes the request's parameters as a JSON string and returns the items, one event each.
     */
    KIterator<String> call(String params);
}
