/*
 * Stand-in for the host platform's thread life-cycle wrapper; the stand-in has no thread state to
 * carry, so the executor is returned as it is.
 */
package kd.bos.thread;

import java.util.concurrent.ExecutorService;

public class ThreadLifeCycleManager {

    public static ExecutorService wrapExecutorService(ExecutorService executorService) {
        return executorService;
    }
}
