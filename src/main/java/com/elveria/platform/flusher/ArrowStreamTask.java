/*
 * Resends an already built MutateRequest after a delay, as a retry of an earlier batch.
 * callInternal only schedules the resend on the retry pool and returns, so call hands back the
 * future before anything is sent. A shared counter of pending retries is decremented on both
 * finishing paths: at the end of the scheduled run and in skipCall. The listener is notified after
 * each scheduled run.
 */
package com.elveria.platform.flusher;

import com.elveria.platform.client.RpcRequestCallback;
import com.elveria.platform.client.Session;
import com.elveria.platform.client.api.ClientContext;
import com.elveria.platform.client.api.Listener;
import com.elveria.platform.client.api.RetryMode;
import com.elveria.platform.common.NotifyScheduledExecutorService;
import com.elveria.platform.connection.ChannelManager;

import cz.proto.ingestion.v2.IngestionV2;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

/**
 * 数据批量回放 Task（StreamTask)
 */
public class ArrowStreamTask extends AbstractTask {
    /**
     * Resends an already built MutateRequest after intervalMs; it owns no buffer.
     */
    private NotifyScheduledExecutorService retryThreadPool;
    private AtomicInteger retryRequestCnt;
    private Session session;
    private long batchId;
    private ClientContext context;
    private long intervalMs;
    private RetryMode retryMode;
    private IngestionV2.MutateRequest request;
    private IngestionV2.MutateResponse response;
    private Supplier<ChannelManager.ChannelData<IngestionV2.MutateRequest>> channelDataSupplier;
    private RpcRequestCallback<IngestionV2.MutateRequest> rpcRequestCallback;
    private Listener listener;


    /**
     * 构造函数
     *
     * @param session               Session
     * @param retryThreadPool       定时任务线程池
     * @param retryRequestCnt       重试 Task 计数
     * @param context               ClientContext
     * @param intervalMs            重试时延
     * @param retryMode             重试模式
     * @param request               数据变更请求
     * @param response              数据变更响应
     * @param channelDataSupplier   channel 管理
     * @param rpcRequestCallback    rpc事件回调
     * @param listener              任务提交回调分发器
     */
    public ArrowStreamTask(Session session,
                           NotifyScheduledExecutorService retryThreadPool,
                           AtomicInteger retryRequestCnt,
                           ClientContext context,
                           long intervalMs,
                           RetryMode retryMode,
                           IngestionV2.MutateRequest request,
                           IngestionV2.MutateResponse response,
                           Supplier<ChannelManager.ChannelData<IngestionV2.MutateRequest>> channelDataSupplier,
                           RpcRequestCallback<IngestionV2.MutateRequest> rpcRequestCallback,
                           Listener listener) {
        super();
        // The task id comes from the request itself, so a resend keeps the batch id of the earlier
        // send.
        this.batchId = request.getBatchId();
        this.context = context;
        this.session = session;
        this.retryRequestCnt = retryRequestCnt;
        this.retryThreadPool = retryThreadPool;
        this.intervalMs = intervalMs;
        this.retryMode = retryMode;
        this.request = request;
        this.response = response;
        this.channelDataSupplier = channelDataSupplier;
        this.rpcRequestCallback = rpcRequestCallback;
        this.listener = listener;
    }

    @Override
    public long getId() {
        return batchId;
    }

    @Override
    public Buffer getBuffer() {
        // No buffer is held because the request already contains the encoded rows.
        return null;
    }

    @Override
    public CompletableFuture<?> skipCall(Throwable t) {
        try {
            // The decrement sits in finally, so the counter drops even if super.skipCall throws.
            return super.skipCall(t);
        } finally {
            //  维护重试 Task 计数
            retryRequestCnt.decrementAndGet();
        }
    }

    @Override
    public void callInternal() throws Exception {
        // 【Schedule】（重试）
        this.retryThreadPool.schedule(() -> {
            // 判断重试模式
            try {
                // Only batch and row request modes resend. For any other mode nothing is sent and
                // the future is left for others to complete, though the counter and the listener
                // still update.
                if (this.retryMode == RetryMode.BATCH_REQUEST_MODE || this.retryMode == RetryMode.ROW_REQUEST_MODE) {
                    // 获取 Channel
                    ChannelManager.ChannelData<IngestionV2.MutateRequest> channelData = channelDataSupplier.get();
                    rpcRequestCallback.setTargetHost(channelData.hostPort.toString());
                    // Same send order as a first attempt: the callback gets the request and the
                    // future, then the write is serialized on the stream observer, and a write
                    // error goes to onFailure.
                    rpcRequestCallback.onSuccess(request, future);
                    try {
                        synchronized (channelData.streamObserver) {
                            channelData.streamObserver.onNext(request);
                        }
                    } catch (Throwable t) {
                        rpcRequestCallback.onFailure(request, future, t);
                    }
                }
            } catch (Throwable t) {
                // Errors such as a failing channel lookup complete the future with the raw
                // throwable, not with a FlushTaskCallException.
                future.completeExceptionally(t);
            } finally {
                // Runs after every scheduled attempt, whether it succeeds or fails, so each
                // scheduled task lowers the counter once.
                this.retryRequestCnt.decrementAndGet();
                this.listener.onRetryTrigger();
            }
        }, this.intervalMs, TimeUnit.MILLISECONDS);
    }
}
