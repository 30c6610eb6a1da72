/*
 * Keeps pending write operations twice: once in arrival order, and once grouped by target table. A
 * multi-table flush can then send each table's rows as their own request while keeping the rows'
 * relative order.
 */
package com.elveria.platform.flusher;

import com.elveria.platform.arrow.ArrowTable;
import com.elveria.platform.client.api.multi.TableIdentifier;
import com.elveria.platform.operator.WriteOperation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 缓存待刷写的行，按写入顺序保存，并按表分组
 */
public class Buffer {
    private final List<WriteOperation> operations = new ArrayList<>();
    private final Map<TableIdentifier, List<WriteOperation>> operationMaps = new LinkedHashMap<>();

    public void add(WriteOperation operation) {
        operations.add(operation);
        ArrowTable table = operation.getTable();
        // TableIdentifier compares by value, so rows for the same schema and table share one list
        // whatever ArrowTable object they hold. LinkedHashMap keeps tables in the order they first
        // appeared.
        operationMaps.computeIfAbsent(new TableIdentifier(table.getSchemaName(), table.getTableName()),
                k -> new ArrayList<>()).add(operation);
    }

    public boolean isEmpty() {
        return operations.isEmpty();
    }

    public List<WriteOperation> getOperations() {
        // The live list, not a copy.
        return operations;
    }

    public int getCurrentLines() {
        return operations.size();
    }

    public Map<TableIdentifier, List<WriteOperation>> getOperationMaps() {
        return operationMaps;
    }
}
