/*
 * Loads Iceberg table metadata for a table registered in a Hive metastore, and gives that table a
 * FileIO built from per-table storage credentials. Each doRefresh fetches the metastore table and
 * reads its metadata_location and fs_s3a_* parameters. It then swaps in a freshly loaded FileIO
 * and lets the base class read the metadata file. io returns whatever FileIO the last refresh
 * installed, so it is null before the first refresh.
 */
package com.elveria.client.hms;

import com.google.common.collect.Maps;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.metastore.IMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.metastore.api.NoSuchObjectException;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.iceberg.BaseMetastoreTableOperations;
import org.apache.iceberg.CatalogUtil;
import org.apache.iceberg.ClientPool;
import org.apache.iceberg.exceptions.NoSuchTableException;
import org.apache.iceberg.io.FileIO;
import org.apache.thrift.TException;

import java.util.Map;

public class CzTableOperations extends BaseMetastoreTableOperations {

    private final Configuration conf;
    private final ClientPool<IMetaStoreClient, TException> clients;
    private final String fullName;
    private final String database;
    private final String tableName;
    private final int metadataRefreshMaxRetries;
    private final Map<String, String> catalogProperties;
    private final String fileIOImpl;
    private FileIO fileIO;


    public CzTableOperations(
            Configuration conf,
            ClientPool<IMetaStoreClient, TException> clients, Map<String, String> catalogProperties,
             String catalogName,
            String database,
            String table) {
        this.conf = conf;
        this.clients = clients;
        // Catalog, database and table are joined by dots, e.g. c, db1 and t1 give c.db1.t1.
        this.fullName = catalogName + "." + database + "." + table;
        this.database = database;
        this.tableName = table;
        // Passed to refreshFromMetadataLocation as its retry count for reading the metadata file.
        this.metadataRefreshMaxRetries = 3;
        this.catalogProperties = catalogProperties;
        // Class name of the FileIO implementation that loadFileIO in doRefresh instantiates.
        this.fileIOImpl = catalogProperties.get("io-impl");
    }

    @Override
    protected String tableName() {
        return null;
    }

    /**
     * refresh metadata from catalog
     */
    @Override
    protected void doRefresh() {
        String metadataLocation = null;

        try {
            Table table = clients.run(client -> client.getTable(database, tableName));

            Map<String, String> params = table.getParameters();
            metadataLocation = params.get("metadata_location");
            Map<String, String> properties = Maps.newHashMap();
            // Maps the table's s3a-named parameters onto Iceberg's Aliyun property keys and names
            // AliyunClientFactory as the client factory; that factory's initialize reads the token
            // back under fs_s3a_secret_token.
            properties.put("client.factory-impl", AliyunClientFactory.class.getName());
            properties.put("oss.endpoint", params.get("fs_s3a_endpoint"));
            properties.put("client.access-key-id", params.get("fs_s3a_access_key"));
            properties.put("client.access-key-secret", params.get("fs_s3a_secret_key"));
            properties.put("fs_s3a_secret_token", params.get("fs_s3a_secret_token"));

            // The previous FileIO is closed before it is replaced, so each refresh leaves only one
            // open instance.
            if (this.fileIO != null) {
                this.fileIO.close();
            }
            this.fileIO = CatalogUtil.loadFileIO(fileIOImpl, properties, conf);
        } catch (NoSuchObjectException e) {
            // A missing table is an error only if metadata was loaded before. On a first load the
            // exception is swallowed and a null location is passed on below.
            if (currentMetadataLocation() != null) {
                throw new NoSuchTableException(
                        "No such table: %s.%s", database, tableName);
            }
        } catch (MetaException e) {
            throw new RuntimeException(e);
        } catch (TException e) {
            String errMsg = String.format("Failed to get table info from metastore %s.%s", database, tableName);
            throw new RuntimeException(errMsg, e);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        refreshFromMetadataLocation(metadataLocation, metadataRefreshMaxRetries);

    }

    @Override
    public FileIO io() {
        return this.fileIO;
    }
}
