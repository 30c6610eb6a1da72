package com.elveria.platform.client;

/**
 * 写入会话；ArrowStreamTask 只持有它
 */
public class Session {
}
