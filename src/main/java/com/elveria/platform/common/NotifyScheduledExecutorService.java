/*
 * A plain scheduled thread pool with a fixed core size, on which resend tasks run their delayed
 * sends.
 */
package com.elveria.platform.common;

import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * 定时任务线程池（重试）
 */
public class NotifyScheduledExecutorService extends ScheduledThreadPoolExecutor {
    public NotifyScheduledExecutorService(int corePoolSize) {
        super(corePoolSize);
    }
}
