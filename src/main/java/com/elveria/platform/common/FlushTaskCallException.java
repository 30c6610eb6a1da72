/*
 * Unchecked wrapper that flush tasks fail their futures with, keeping the underlying error as the
 * cause.
 */
package com.elveria.platform.common;

public class FlushTaskCallException extends RuntimeException {
    public FlushTaskCallException(Throwable cause) {
        super(cause);
    }
}
