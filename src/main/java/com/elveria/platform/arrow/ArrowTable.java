/*
 * Holds a target table's names, its table type, and the Arrow schema whose field order gives the
 * column indexes that rows and the batch writer use.
 */
package com.elveria.platform.arrow;

import cz.proto.ingestion.Ingestion;

import org.apache.arrow.vector.types.pojo.Schema;

/**
 * 目标表：名称、表类型及其列的 Arrow schema
 */
public class ArrowTable {
    private final String schemaName;
    private final String tableName;
    /**
     * ACID makes the batch writer report one operation type per row instead of each distinct type
     * once.
     */
    private final Ingestion.IGSTableType igsTableType;
    private final Schema schema;

    public ArrowTable(String schemaName, String tableName, Ingestion.IGSTableType igsTableType, Schema schema) {
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.igsTableType = igsTableType;
        this.schema = schema;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getTableName() {
        return tableName;
    }

    public Ingestion.IGSTableType getIgsTableType() {
        return igsTableType;
    }

    public Schema getSchema() {
        return schema;
    }
}
