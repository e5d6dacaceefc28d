/*
 * Lets producers push typed messages into a string blocking iterator, serialising each one to
 * JSON.
 */
package kd.ai.nova.cosmic.sse.core;

import kd.ai.httpsse.core.BlockingIterator;
import kd.ai.nova.util.JsonParser;

public class XiaoKBlockingIterator<T> extends BlockingIterator<String> {

    public void putK(T message) {
        super.put(JsonParser.toJson(message));
    }
}
