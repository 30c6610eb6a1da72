/*
 * Collects one row for one table. Values and set flags live in arrays sized from the table's
 * schema at construction; setValue fills them by column name, and the batch writer reads them by
 * index.
 */
package com.elveria.platform.client.api;

import com.elveria.platform.arrow.ArrowTable;
import com.elveria.platform.operator.WriteOperation;

import cz.proto.ingestion.v2.IngestionV2;

import org.apache.arrow.vector.types.pojo.Field;

import java.util.List;

/**
 * 一行数据：各列的值、哪些列被设置过，以及操作类型
 */
public class ArrowRow implements WriteOperation {
    private final ArrowTable table;
    private final IngestionV2.OperationType operationType;
    private final Object[] values;
    private final boolean[] isSet;

    public ArrowRow(ArrowTable table, IngestionV2.OperationType operationType) {
        this.table = table;
        this.operationType = operationType;
        int columns = table.getSchema().getFields().size();
        this.values = new Object[columns];
        this.isSet = new boolean[columns];
    }

    /**
     * Sets the named column; a null value is set and written as null.
     */
    public ArrowRow setValue(String columnName, Object value) {
        // Finds the column by linear search over the schema fields with an exact, case-sensitive
        // name match. The first field with that name wins, and setting a column twice keeps the
        // last value.
        List<Field> fields = table.getSchema().getFields();
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).getName().equals(columnName)) {
                values[i] = value;
                isSet[i] = true;
                return this;
            }
        }
        // An unknown name throws and leaves the row unchanged.
        throw new IllegalArgumentException("No column " + columnName + " in " + table.getTableName());
    }

    /**
     * Returns null both for an unset column and for one set to null; isSet tells the two apart.
     */
    public Object getValue(int index) {
        return values[index];
    }

    public boolean isSet(int index) {
        return isSet[index];
    }

    public IngestionV2.OperationType getOperationType() {
        return operationType;
    }

    @Override
    public ArrowTable getTable() {
        return table;
    }
}
