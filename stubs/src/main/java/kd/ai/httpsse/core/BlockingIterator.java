/*
 * Stand-in for the SSE serving library's blocking iterator: a producer puts items and finally
 * calls finish(), while the consumer's hasNext() waits for the next item or the end, so the two
 * may run on different threads. Null items are not accepted.
 */
package kd.ai.httpsse.core;

import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class BlockingIterator<T> implements KIterator<T> {

    private static final Object END = new Object();

    private final BlockingQueue<Object> queue = new LinkedBlockingQueue<>();
    /** The item taken from the queue but not yet returned by next(), or END once drained. */
    private Object head;

    public void put(T item) {
        queue.add(item);
    }

    public void finish() {
        queue.add(END);
    }

    @Override
    public boolean hasNext() {
        if (head == null) {
            try {
                head = queue.take();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("interrupted while waiting for the next item", e);
            }
        }
        return head != END;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        T item = (T) head;
        head = null;
        return item;
    }
}
