/*
 * Tests table loading through a metastore and OSS. Tables are created with Example.createTable in
 * a shared in-memory metastore and OSS object, and each test builds an operations object for its
 * table and checks what refresh, current and io give. The metastore pool and the OSS object are
 * opened once for the class and closed after all tests, so table names must differ between tests.
 */
package com.elveria.client.hms;

import com.elveria.example.Example;
import com.elveria.stubs.OssStub;

import com.aliyun.oss.ClientException;
import org.apache.hadoop.conf.Configuration;
import org.apache.iceberg.TableMetadata;
import org.apache.iceberg.aliyun.oss.OSSFileIO;
import org.apache.iceberg.exceptions.NoSuchTableException;
import org.apache.iceberg.hive.HiveClientPool;
import org.apache.iceberg.io.FileIO;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CzTableOperationsTest {
    static HiveClientPool clients;
    static OssStub oss;

    @BeforeAll
    static void start() throws Exception {
        // The name selects the in-memory Derby database, so this class does not see tables made
        // under other metastore names.
        clients = Example.metastore("test");
        oss = new OssStub();
    }

    @AfterAll
    static void stop() {
        clients.close();
        oss.close();
    }

    static CzTableOperations operations(String table) {
        // The io-impl property asks for OSSFileIO, which the first test checks for.
        return new CzTableOperations(new Configuration(), clients,
                Map.of("io-impl", "org.apache.iceberg.aliyun.oss.OSSFileIO"), "hive", "db", table);
    }

    @Test
    void loadsMetadataThroughMetastoreAndOssWithTableCredentials() throws Exception {
        TableMetadata written = Example.createTable(clients, oss, "db", "loaded");
        CzTableOperations operations = operations("loaded");

        TableMetadata loaded = operations.refresh();

        assertEquals(written.schema().asStruct(), loaded.schema().asStruct());
        assertEquals(written.location(), operations.current().location());
        assertEquals(written.uuid(), loaded.uuid());
        assertInstanceOf(OSSFileIO.class, operations.io());
        // The token that createTable put in the table parameters must reach OSS.
        assertEquals("security-token", oss.receivedSecurityToken);

        FileIO previous = operations.io();
        assertTrue(previous.newInputFile(loaded.metadataFileLocation()).exists());
        // After a second refresh, the earlier FileIO is expected to fail its next read with
        // ClientException, so the old one is shut when a new one replaces it.
        operations.refresh();
        assertThrows(ClientException.class, () -> previous.newInputFile(loaded.metadataFileLocation()).exists());
    }

    @Test
    void missingTableGivesNullFirstAndNoSuchTableAfterALoad() throws Exception {
        // A table that was never loaded yields null rather than an exception.
        assertNull(operations("never").refresh());

        Example.createTable(clients, oss, "db", "dropped");
        CzTableOperations operations = operations("dropped");
        operations.refresh();
        clients.run(client -> {
            client.dropTable("db", "dropped");
            return null;
        });
        // Once a load has succeeded, losing the table is an error.
        assertThrows(NoSuchTableException.class, operations::refresh);
    }

    @Test
    void newOssClientBeforeInitializeFailsFast() {
        // A client factory that was never initialized fails with NullPointerException.
        assertThrows(NullPointerException.class, () -> new AliyunClientFactory().newOSSClient());
    }
}
