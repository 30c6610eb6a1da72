/*
 * Lets the caller follow each request: the callback is told the target host, handed each request
 * with its future before the write, and told when a write fails.
 */
package com.elveria.platform.client;

import java.util.concurrent.CompletableFuture;

/**
 * rpc 事件回调，由调用方提供
 */
public interface RpcRequestCallback<T> {
    void setTargetHost(String hostPort);

    /** Called with the request and its task's future before the request is written. */
    void onSuccess(T request, CompletableFuture<Boolean> future);

    void onFailure(T request, CompletableFuture<Boolean> future, Throwable t);
}
