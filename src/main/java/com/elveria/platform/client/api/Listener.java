/*
 * Receives a notice when a task sends its request and when a resend is triggered.
 */
package com.elveria.platform.client.api;

/**
 * 任务提交回调，由调用方提供
 */
public interface Listener {
    void onApplyRpcSend();

    void onRetryTrigger();
}
