/*
 * Anything the buffer can hold, identified by the table it targets.
 */
package com.elveria.platform.operator;

import com.elveria.platform.arrow.ArrowTable;

/**
 * 一次写操作（一行数据）及其目标表
 */
public interface WriteOperation {
    ArrowTable getTable();
}
