/*
 * Runs the flush paths and a table load end to end, and provides helpers that the tests reuse:
 * SCHEMA, Callback, LISTENER, channel, buffer, metastore and createTable. Flush tasks write
 * requests to the ingestion-service object, which answers each batch id to a Callback; the
 * Callback then completes the future it stored for that id, and this is how task futures end. main
 * runs the flush steps against one service first, then the table load against its own metastore
 * and OSS object.
 */
package com.elveria.example;

import com.elveria.client.hms.CzTableOperations;
import com.elveria.platform.arrow.ArrowTable;
import com.elveria.platform.client.CZIgsContext;
import com.elveria.platform.client.RpcRequestCallback;
import com.elveria.platform.client.Session;
import com.elveria.platform.client.api.ArrowRow;
import com.elveria.platform.client.api.Listener;
import com.elveria.platform.client.api.RetryMode;
import com.elveria.platform.client.api.multi.MultiTable;
import com.elveria.platform.client.api.multi.TableIdentifier;
import com.elveria.platform.common.NotifyScheduledExecutorService;
import com.elveria.platform.connection.ChannelManager;
import com.elveria.platform.flusher.ArrowFlushTask;
import com.elveria.platform.flusher.ArrowStreamTask;
import com.elveria.platform.flusher.Buffer;
import com.elveria.platform.flusher.MultiFlushTask;
import com.elveria.stubs.IngestionServiceStub;
import com.elveria.stubs.OssStub;
import com.google.common.net.HostAndPort;

import cz.proto.ingestion.Ingestion;
import cz.proto.ingestion.v2.IngestionV2;

import io.grpc.stub.StreamObserver;

import org.apache.arrow.vector.types.FloatingPointPrecision;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.arrow.vector.types.pojo.Schema;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.metastore.IMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.Database;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.SerDeInfo;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.iceberg.PartitionSpec;
import org.apache.iceberg.TableMetadata;
import org.apache.iceberg.TableMetadataParser;
import org.apache.iceberg.hive.HiveClientPool;
import org.apache.iceberg.types.Types;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The library's example: flushes, resends and loads tables against the stand-ins in stubs/ and an
 * in-process Hive metastore.
 */
public class Example {
    /**
     * Field order fixes the column indexes: id is 0, name is 1 and score is 2, so each row gets
     * one bitmap byte.
     */
    public static final Schema SCHEMA = new Schema(List.of(
            Field.nullable("id", new ArrowType.Int(64, true)),
            Field.nullable("name", ArrowType.Utf8.INSTANCE),
            Field.nullable("score", new ArrowType.FloatingPoint(FloatingPointPrecision.DOUBLE))));

    /** Keeps each in-flight future by batch id and completes it when the service answers that batch. */
    public static class Callback<T> implements RpcRequestCallback<T>, StreamObserver<IngestionV2.MutateResponse> {
        /**
         * Maps a batch id to the future waiting for the service's answer. It is a concurrent map
         * because tasks register futures while responses complete them.
         */
        private final Map<Long, CompletableFuture<Boolean>> inFlight = new ConcurrentHashMap<>();
        public String targetHost;

        private static long batchId(Object request) {
            // Both request kinds carry a batch id; any other request type fails the cast.
            return request instanceof IngestionV2.MultiMutateRequest multi
                    ? multi.getBatchId() : ((IngestionV2.MutateRequest) request).getBatchId();
        }

        @Override
        public void setTargetHost(String hostPort) {
            targetHost = hostPort;
        }

        @Override
        public void onSuccess(T request, CompletableFuture<Boolean> future) {
            // Registering before the write means that a response arriving straight away still
            // finds its future.
            inFlight.put(batchId(request), future);
        }

        @Override
        public void onFailure(T request, CompletableFuture<Boolean> future, Throwable t) {
            // Drops the entry, so a late response for that batch id finds nothing to complete.
            inFlight.remove(batchId(request));
            future.completeExceptionally(t);
        }

        @Override
        public void onNext(IngestionV2.MutateResponse response) {
            // remove rather than get, so each future completes at most once; a response for an
            // unknown or already answered batch is ignored.
            CompletableFuture<Boolean> future = inFlight.remove(response.getBatchId());
            if (future != null) {
                future.complete(true);
            }
        }

        @Override
        public void onError(Throwable t) {
            // Fails every waiting future with the stream's error. The entries stay in the map, and
            // completing them again later has no effect.
            inFlight.values().forEach(future -> future.completeExceptionally(t));
        }

        @Override
        public void onCompleted() {
        }
    }

    /**
     * Prints each notice, so the output shows when a send and a resend happen.
     */
    public static final Listener LISTENER = new Listener() {
        @Override
        public void onApplyRpcSend() {
            System.out.println("  listener: rpc sent");
        }

        @Override
        public void onRetryTrigger() {
            System.out.println("  listener: retry triggered");
        }
    };

    /** A channel on 127.0.0.1 whose stream is the ingestion-service stand-in answering to the callback. */
    public static <T> ChannelManager.ChannelData<T> channel(IngestionServiceStub<T> service) {
        // The service object is passed as the stream, so requests written to the channel go
        // straight to it.
        return new ChannelManager.ChannelData<>(HostAndPort.fromParts("127.0.0.1", 8080), service);
    }

    /**
     * Adds the rows in the given order; rows of different tables may be mixed.
     */
    public static Buffer buffer(ArrowRow... rows) {
        Buffer buffer = new Buffer();
        for (ArrowRow row : rows) {
            buffer.add(row);
        }
        return buffer;
    }

    public static void main(String[] args) throws Exception {
        // flush runs first; loadTable opens and closes its own metastore and OSS object.
        flush();
        loadTable();
    }

    static void flush() throws Exception {
        // Authentication is off and pooled allocation is on, so writers draw on the shared Netty
        // pool.
        CZIgsContext context = new CZIgsContext(1L, "ws", false, null, null, null, true);
        // A NORMAL table: writers report each distinct operation type once, and step 5 shows that
        // DELETE rows are refused.
        ArrowTable users = new ArrowTable("public", "users", Ingestion.IGSTableType.NORMAL, SCHEMA);
        Callback<IngestionV2.MutateRequest> callback = new Callback<>();
        IngestionServiceStub<IngestionV2.MutateRequest> service = new IngestionServiceStub<>(callback);

        System.out.println("1. Flush three rows of a normal table");
        // The bitmaps for these rows are 0b111, 0b011 (score unset) and 0b101 (name unset, score
        // set to null).
        Buffer buffer = buffer(
                new ArrowRow(users, IngestionV2.OperationType.INSERT).setValue("id", 1L).setValue("name", "ada").setValue("score", 9.5),
                new ArrowRow(users, IngestionV2.OperationType.INSERT).setValue("id", 2L).setValue("name", "bob"),
                new ArrowRow(users, IngestionV2.OperationType.INSERT).setValue("id", 3L).setValue("score", null));
        // Task id 1 carries a server token; the supplier builds a new ChannelData each time it is
        // asked.
        ArrowFlushTask task = new ArrowFlushTask(1L, context, buffer, "token-users", () -> channel(service), callback, LISTENER);
        // get waits for the service's answer to reach the callback, which completes the future
        // with true.
        System.out.println("  future: " + task.call().get(5, TimeUnit.SECONDS) + ", sent to " + callback.targetHost);
        System.out.println("  decoded: " + service.rows.get("public.users"));

        System.out.println("2. Flush an ACID table's INSERT and DELETE rows with authentication on");
        // Authentication is on with a user id and pooled allocation is off, so the writer uses a
        // root allocator of its own.
        CZIgsContext authContext = new CZIgsContext(1L, "ws", true, "alice", 42L, "secret", false);
        ArrowTable orders = new ArrowTable("public", "orders", Ingestion.IGSTableType.ACID, SCHEMA);
        // An ACID table with no server token: the request carries the per-row types INSERT, then
        // DELETE.
        task = new ArrowFlushTask(2L, authContext, buffer(
                new ArrowRow(orders, IngestionV2.OperationType.INSERT).setValue("id", 10L).setValue("name", "pen"),
                new ArrowRow(orders, IngestionV2.OperationType.DELETE).setValue("id", 7L)),
                null, () -> channel(service), callback, LISTENER);
        System.out.println("  future: " + task.call().get(5, TimeUnit.SECONDS));
        System.out.println("  decoded: " + service.rows.get("public.orders"));
        // Index 1 because step 1 sent the first request to this service; newlines are replaced to
        // keep the account on one line.
        System.out.println("  account: " + service.received.get(1).getAccount().toString().replace('\n', ' '));

        System.out.println("3. Flush two tables in one MultiFlushTask");
        // A separate callback and service, because the multi-table path writes MultiMutateRequest.
        Callback<IngestionV2.MultiMutateRequest> multiCallback = new Callback<>();
        IngestionServiceStub<IngestionV2.MultiMutateRequest> multiService = new IngestionServiceStub<>(multiCallback);
        MultiTable multiTable = new MultiTable(Map.of(
                new TableIdentifier("public", "users"), "token-users",
                new TableIdentifier("public", "orders"), "token-orders"));
        // The buffer mixes both tables, so the task sends one MutateRequest per table, each with
        // the token mapped to it.
        MultiFlushTask multiTask = new MultiFlushTask(multiTable, 3L, context, buffer(
                new ArrowRow(users, IngestionV2.OperationType.INSERT).setValue("id", 4L).setValue("name", "cy"),
                new ArrowRow(orders, IngestionV2.OperationType.UPDATE).setValue("id", 10L).setValue("score", 1.0)),
                () -> channel(multiService), multiCallback, LISTENER);
        System.out.println("  future: " + multiTask.call().get(5, TimeUnit.SECONDS));
        // received lists each table's request separately, and rows are looked up by schema.table.
        for (IngestionV2.MutateRequest request : multiService.received) {
            String table = request.getTableIdent().getSchemaName() + "." + request.getTableIdent().getTableName();
            System.out.println("  " + table + " token=" + request.getServerToken() + " rows=" + multiService.rows.get(table));
        }

        System.out.println("4. Resend the first request after 100 ms");
        // One thread is enough, since only a single resend is scheduled.
        NotifyScheduledExecutorService retryPool = new NotifyScheduledExecutorService(1);
        // Retries left; the resend is expected to use one, leaving 0.
        AtomicInteger retryCount = new AtomicInteger(1);
        // Resends the request stored from step 1, after the 100 ms delay the step names, in batch
        // mode.
        ArrowStreamTask streamTask = new ArrowStreamTask(new Session(), retryPool, retryCount, context, 100,
                RetryMode.BATCH_REQUEST_MODE, service.received.get(0), null, () -> channel(service), callback, LISTENER);
        Object resent = streamTask.call().get(5, TimeUnit.SECONDS);
        // Waiting for the pool to finish means the retry count is read after the scheduled work
        // has run.
        retryPool.shutdown();
        retryPool.awaitTermination(5, TimeUnit.SECONDS);
        System.out.println("  future: " + resent + ", retry count now " + retryCount.get()
                + ", users rows at the service: " + service.rows.get("public.users").size());

        System.out.println("5. A DELETE row on a normal table is refused");
        // Counts requests before the call, so the printout shows that none were sent for the
        // refused row.
        int before = service.received.size();
        // A DELETE row on a NORMAL table: the future is expected to fail with
        // FlushTaskCallException wrapping IllegalArgumentException.
        task = new ArrowFlushTask(5L, context, buffer(new ArrowRow(users, IngestionV2.OperationType.DELETE).setValue("id", 1L)),
                null, () -> channel(service), callback, LISTENER);
        try {
            task.call().get(5, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // e.getCause is the FlushTaskCallException that the task failed with.
            System.out.println("  future failed: " + e.getCause() + "; requests sent: " + (service.received.size() - before));
        }
    }

    /** An in-process Hive metastore on an in-memory Derby database, reached through Iceberg's client pool. */
    public static HiveClientPool metastore(String name) {
        Configuration conf = new Configuration();
        // An empty URI list makes the client run the metastore in process instead of connecting to
        // a server.
        conf.set("hive.metastore.uris", "");
        // Databases and tables without their own location go under target/warehouse.
        conf.set("hive.metastore.warehouse.dir", new File("target/warehouse").toURI().toString());
        // An in-memory Derby database named after the argument; create=true makes it on first use,
        // and separate names give separate, empty databases.
        conf.set("javax.jdo.option.ConnectionURL", "jdbc:derby:memory:" + name + ";create=true");
        // Creates the metastore's own tables in the new database.
        conf.set("datanucleus.schema.autoCreateAll", "true");
        conf.set("hive.metastore.schema.verification", "false");
        // Sets the class the metastore uses to evaluate partition filter expressions.
        conf.set("hive.metastore.expression.proxy", "org.apache.hadoop.hive.metastore.DefaultPartitionExpressionProxy");
        // A pool of two clients; callers use a client through run, and closing the pool closes the
        // clients.
        return new HiveClientPool(2, conf);
    }

    /**
     * Writes Iceberg metadata for a small schema into the OSS stand-in and creates an external
     * metastore table whose parameters point at it with the stand-in's endpoint and credentials.
     */
    public static TableMetadata createTable(HiveClientPool clients, OssStub oss, String database, String name) throws Exception {
        // Object key inside the warehouse bucket; for example, db and events give
        // db/events/metadata/v1.metadata.json.
        String key = database + "/" + name + "/metadata/v1.metadata.json";
        TableMetadata metadata = TableMetadata.newTableMetadata(
                new org.apache.iceberg.Schema(Types.NestedField.required(1, "id", Types.LongType.get()),
                        Types.NestedField.optional(2, "name", Types.StringType.get())),
                PartitionSpec.unpartitioned(), "oss://warehouse/" + database + "/" + name, Map.of());
        // This JSON is what a later load reads back from OSS through metadata_location.
        oss.put("warehouse", key, TableMetadataParser.toJson(metadata).getBytes(StandardCharsets.UTF_8));

        // The storage descriptor points at a local directory with text formats; the table's
        // metadata is found through the parameters below instead.
        StorageDescriptor sd = new StorageDescriptor();
        sd.setCols(List.of(new FieldSchema("id", "bigint", null), new FieldSchema("name", "string", null)));
        sd.setLocation(new File("target/warehouse/" + database + "/" + name).toURI().toString());
        sd.setInputFormat("org.apache.hadoop.mapred.TextInputFormat");
        sd.setOutputFormat("org.apache.hadoop.hive.ql.io.HiveIgnoreKeyTextOutputFormat");
        sd.setSerdeInfo(new SerDeInfo(null, "org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe", Map.of()));
        // metadata_location joins the bucket and the key written above. The endpoint and
        // credential entries are what the loader is expected to pass on to OSS, and the test
        // checks that the token arrives.
        Map<String, String> params = new HashMap<>(Map.of(
                "EXTERNAL", "TRUE",
                "metadata_location", "oss://warehouse/" + key,
                "fs_s3a_endpoint", oss.endpoint(),
                "fs_s3a_access_key", "access-key",
                "fs_s3a_secret_key", "secret-key",
                "fs_s3a_secret_token", "security-token"));
        clients.run(client -> {
            // Creates the database only when it is missing, so several tables can share it.
            if (client.getAllDatabases().stream().noneMatch(database::equals)) {
                client.createDatabase(new Database(database, null,
                        new File("target/warehouse/" + database).toURI().toString(), new HashMap<>()));
            }
            // Owner example; create, access and retention times are 0; no partition keys and no
            // view text; the type EXTERNAL_TABLE matches the EXTERNAL parameter.
            client.createTable(new Table(name, database, "example", 0, 0, 0, sd, List.of(), params, null, null, "EXTERNAL_TABLE"));
            return null;
        });
        // Returned so that callers can compare what a load gives with what was written.
        return metadata;
    }

    static void loadTable() throws Exception {
        Map<String, String> catalogProperties = Map.of("io-impl", "org.apache.iceberg.aliyun.oss.OSSFileIO");
        // Both are closed when the block ends; the database name differs from the tests', so the
        // two never share tables.
        try (HiveClientPool clients = metastore("example"); OssStub oss = new OssStub()) {
            System.out.println("6. Load an Iceberg table through the Hive metastore and OSS");
            createTable(clients, oss, "db", "events");
            // The same catalog properties as the tests: io-impl selects OSSFileIO.
            CzTableOperations operations = new CzTableOperations(new Configuration(), clients, catalogProperties, "hive", "db", "events");
            // refresh performs the load; current and io are read after it.
            operations.refresh();
            System.out.println("  schema: " + operations.current().schema().asStruct());
            System.out.println("  location: " + operations.current().location());
            System.out.println("  io: " + operations.io().getClass().getName());
            System.out.println("  security token received by OSS: " + oss.receivedSecurityToken);

            System.out.println("7. Load a table that does not exist");
            // There is no table of that name, so refresh is expected to return null, and the step
            // prints it.
            CzTableOperations missing = new CzTableOperations(new Configuration(), clients, catalogProperties, "hive", "db", "nothing");
            System.out.println("  metadata: " + missing.refresh());
        }
    }
}
