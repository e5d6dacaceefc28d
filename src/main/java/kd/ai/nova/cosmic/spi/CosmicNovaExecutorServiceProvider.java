/*
 * Supplies Nova's executor as a named cached pool from ThreadPools, wrapped by
 * ThreadLifeCycleManager. The core and maximum sizes are derived from the processor count each
 * time the method is called. Each createExecutor call creates a new pool.
 */
package kd.ai.nova.cosmic.spi;

import java.util.concurrent.ExecutorService;

import kd.ai.nova.core.spi.executor.NovaExecutorServiceProvider;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPools;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 宇宙环境下使用的线程池实现，创建一个cache类型的线程池
 */
public class CosmicNovaExecutorServiceProvider implements NovaExecutorServiceProvider {
    private static final Logger logger = LoggerFactory.getLogger(CosmicNovaExecutorServiceProvider.class);

    public CosmicNovaExecutorServiceProvider() {
    }

    @Override
    public ExecutorService createExecutor() {
        return ThreadLifeCycleManager.wrapExecutorService(
                ThreadPools.newCachedExecutorService("cosmic_nova_thread_pool",
                        calculateCorePoolSize(),
                        calculateMaximumPoolSize()));
    }

    /**
     * 计算核心线程数
     * 核心线程数 = CPU核心数 * 2
     * 最小值：4
     */
    private static int calculateCorePoolSize() {
        // The processor count is read on every call. For example, 1 processor gives 2, which the
        // floor raises to 4, and 8 processors give 16.
        int cpuCores = Runtime.getRuntime().availableProcessors();
        // 核心线程数设为CPU核心数的2倍
        int corePoolSize = cpuCores * 2;
        // 确保最小值为4
        int finalCorePoolSize = Math.max(corePoolSize, 4);
        logger.info("CosmicNovaExecutorServiceProvider Calculated core pool size: {} (CPU cores: {})",
                finalCorePoolSize, cpuCores);
        return finalCorePoolSize;
    }

    /**
     * 计算最大线程数
     * 最大线程数 = CPU核心数 * 4
     * 最大值：100
     */
    private static int calculateMaximumPoolSize() {
        // For example, 1 processor gives 4 and 8 processors give 32. 32 processors give 128, which
        // the cap lowers to 100.
        int cpuCores = Runtime.getRuntime().availableProcessors();
        // 最大线程数为CPU核心数的4倍
        int maxPoolSize = cpuCores * 4;
        // 设置上限为100
        maxPoolSize = Math.min(maxPoolSize, 100);
        logger.info("CosmicNovaExecutorServiceProvider Calculated maximum pool size: {} (CPU cores: {})",
                maxPoolSize, cpuCores);
        return maxPoolSize;
    }
}
