/*
 * A schema and table name pair; as a record it compares by value, so it works as a map key.
 */
package com.elveria.platform.client.api.multi;

public record TableIdentifier(String schemaName, String tableName) {
}
