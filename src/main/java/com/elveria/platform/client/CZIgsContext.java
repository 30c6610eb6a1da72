package com.elveria.platform.client;

import com.elveria.platform.client.api.ClientContext;

/**
 * 客户端上下文，并指明 Arrow 写入是否使用共享的 Netty 池化内存
 */
public record CZIgsContext(long instanceId,
                           String workspace,
                           boolean authentication,
                           String userName,
                           Long userId,
                           String token,
                           boolean isPooledAllocatorSupport) implements ClientContext {
}
