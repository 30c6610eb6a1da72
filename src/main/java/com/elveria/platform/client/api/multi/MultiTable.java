/*
 * Maps each target table of a multi-table flush to its server token; a table without an entry gets
 * no token.
 */
package com.elveria.platform.client.api.multi;

import java.util.Map;

/**
 * 多表写入的目标表及各表的 server token
 */
public record MultiTable(Map<TableIdentifier, String> serverTokens) {
    /** Null when the table has none. */
    public String getServerToken(TableIdentifier tableIdentifier) {
        return serverTokens.get(tableIdentifier);
    }
}
