/*
 * Stand-in for the host platform's id service: increasing long ids, unique in the process and,
 * being seeded from the clock, across its restarts.
 */
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {

    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() * 1000);

    public static long genLongId() {
        return NEXT.incrementAndGet();
    }
}
