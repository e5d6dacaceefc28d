/* Stand-in for the SSE serving library's iterator of items a service streams, one event each. */
package kd.ai.httpsse.core;

import java.util.Iterator;

public interface KIterator<T> extends Iterator<T> {
}
