/*
 * Reports usage of Netty's default pooled allocator through one lazily created instance; toString
 * gives the used direct memory, plus the full allocator metric when verbose was set.
 */
package com.elveria.platform.metrics;

import io.netty.buffer.PooledByteBufAllocator;
import io.netty.buffer.PooledByteBufAllocatorMetric;

/**
 * netty 池化内存指标，单例，首次使用时创建
 */
public final class NettyMemoryMetrics {
    /**
     * volatile makes the double-checked creation in getInstance publish a fully built object to
     * other threads.
     */
    private static volatile NettyMemoryMetrics instance;

    private final PooledByteBufAllocatorMetric metric = PooledByteBufAllocator.DEFAULT.metric();
    private final boolean verbose;

    private NettyMemoryMetrics(boolean verbose) {
        this.verbose = verbose;
    }

    /** The flag is taken from the first call only. */
    public static NettyMemoryMetrics getInstance(boolean verbose) {
        // The unsynchronized check keeps later calls lock-free; the second check inside the lock
        // stops two racing first calls from both creating an instance.
        if (instance == null) {
            synchronized (NettyMemoryMetrics.class) {
                if (instance == null) {
                    instance = new NettyMemoryMetrics(verbose);
                }
            }
        }
        return instance;
    }

    @Override
    public String toString() {
        return "usedDirectMemory=" + metric.usedDirectMemory() + (verbose ? ", " + metric : "");
    }
}
