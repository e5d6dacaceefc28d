/*
 * Stand-in for the AI framework's executor plug-in point, found through java.util.ServiceLoader;
 * the ChatClient runs its streaming work on the executor it creates.
 */
package kd.ai.nova.core.spi.executor;

import java.util.concurrent.ExecutorService;

public interface NovaExecutorServiceProvider {

    ExecutorService createExecutor();
}
