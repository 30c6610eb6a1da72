/*
 * One flush or resend: call sends it, and skipCall settles its future without sending.
 */
package com.elveria.platform.flusher;

import java.util.concurrent.CompletableFuture;

/**
 * 刷写任务：发送一批数据，结果通过 future 回调
 */
public interface Task {
    CompletableFuture<?> getFuture();

    CompletableFuture<?> skipCall(Throwable t);

    CompletableFuture<?> call();

    long getId();

    Buffer getBuffer();
}
