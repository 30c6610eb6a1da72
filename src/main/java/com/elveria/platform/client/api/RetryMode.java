/*
 * The two modes a resend task can be given.
 */
package com.elveria.platform.client.api;

public enum RetryMode {
    BATCH_REQUEST_MODE,
    ROW_REQUEST_MODE
}
