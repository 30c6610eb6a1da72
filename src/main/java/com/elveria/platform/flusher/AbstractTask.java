/*
 * Base for flush tasks that report their outcome through one CompletableFuture created with the
 * task. call runs callPrepare and then callInternal. If either throws, call completes the future
 * exceptionally, wrapped in FlushTaskCallException; otherwise the subclass or its callbacks must
 * complete it.
 */
package com.elveria.platform.flusher;

import com.elveria.platform.common.FlushTaskCallException;

import java.util.concurrent.CompletableFuture;

/**
 * FlushTask 抽象类，使用 CompletableFuture 实现回调逻辑
 */
public abstract class AbstractTask implements Task {
    protected CompletableFuture<Boolean> future;

    public AbstractTask() {
        future = new CompletableFuture<>();
    }

    @Override
    public CompletableFuture<?> getFuture() {
        return future;
    }

    public void callPrepare() throws Exception {
    }

    public abstract void callInternal() throws Exception;

    @Override
    public CompletableFuture<?> skipCall(Throwable t) {
        // Completes the future without running the task: true for a null cause, otherwise
        // exceptionally with that cause.
        if (t == null) {
            future.complete(true);
        } else {
            future.completeExceptionally(t);
        }
        return future;
    }

    @Override
    public CompletableFuture<?> call() {
        try {
            callPrepare();
            callInternal();
        } catch (Throwable t) {
            future.completeExceptionally(new FlushTaskCallException(t));
        }
        return future;
    }
}
