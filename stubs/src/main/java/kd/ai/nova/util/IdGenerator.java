/*
 * Stand-in for the AI framework's id generator: ids are unique and increasing within one process,
 * seeded from the clock so a restart does not reuse earlier ids.
 */
package kd.ai.nova.util;

import java.util.concurrent.atomic.AtomicLong;

public final class IdGenerator {

    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() * 1000);

    private IdGenerator() {
    }

    public static Long getNextId() {
        return NEXT.incrementAndGet();
    }
}
