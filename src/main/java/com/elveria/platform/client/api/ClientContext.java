/*
 * Gives the instance, workspace and user credentials that flush tasks copy into each request's
 * account.
 */
package com.elveria.platform.client.api;

/**
 * 客户端上下文：实例、工作空间与鉴权信息
 */
public interface ClientContext {
    long instanceId();

    String workspace();

    boolean authentication();

    String userName();

    /** May be null. */
    Long userId();

    String token();
}
