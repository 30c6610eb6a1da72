/*
 * Tests the flush tasks against the ingestion-service object and Example.Callback. A task's future
 * ends when the service answers its batch id, so each test calls a task, waits up to five seconds,
 * then checks what the service received and decoded. Each test gets fresh counters, a fresh
 * callback and a fresh service, so sends and received start at zero. USERS is NORMAL and ORDERS is
 * ACID, both over the same three-column schema.
 */
package com.elveria.platform.flusher;

import com.elveria.example.Example;
import com.elveria.platform.arrow.ArrowTable;
import com.elveria.platform.client.CZIgsContext;
import com.elveria.platform.client.Session;
import com.elveria.platform.client.api.ArrowRow;
import com.elveria.platform.client.api.Listener;
import com.elveria.platform.client.api.RetryMode;
import com.elveria.platform.client.api.multi.MultiTable;
import com.elveria.platform.client.api.multi.TableIdentifier;
import com.elveria.platform.common.FlushTaskCallException;
import com.elveria.platform.common.NotifyScheduledExecutorService;
import com.elveria.platform.connection.ChannelManager;
import com.elveria.stubs.IngestionServiceStub;
import com.google.common.net.HostAndPort;

import cz.proto.ingestion.Ingestion;
import cz.proto.ingestion.v2.IngestionV2;

import io.grpc.stub.StreamObserver;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static cz.proto.ingestion.v2.IngestionV2.OperationType.DELETE;
import static cz.proto.ingestion.v2.IngestionV2.OperationType.INSERT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FlushTaskTest {
    /**
     * Authentication off and pooled memory on; instance id 7 shows up in every request's account.
     */
    static final CZIgsContext CONTEXT = new CZIgsContext(7L, "ws", false, null, null, null, true);
    static final ArrowTable USERS = new ArrowTable("s", "users", Ingestion.IGSTableType.NORMAL, Example.SCHEMA);
    static final ArrowTable ORDERS = new ArrowTable("s", "orders", Ingestion.IGSTableType.ACID, Example.SCHEMA);

    /**
     * Count listener calls: sends counts onApplyRpcSend and retries counts onRetryTrigger.
     */
    final AtomicInteger sends = new AtomicInteger();
    final AtomicInteger retries = new AtomicInteger();
    final Listener listener = new Listener() {
        public void onApplyRpcSend() {
            sends.incrementAndGet();
        }

        public void onRetryTrigger() {
            retries.incrementAndGet();
        }
    };
    final Example.Callback<IngestionV2.MutateRequest> callback = new Example.Callback<>();
    final IngestionServiceStub<IngestionV2.MutateRequest> service = new IngestionServiceStub<>(callback);

    /**
     * Every task here gets id 1 and the same server token; only the context and the buffer vary.
     */
    ArrowFlushTask flushTask(CZIgsContext context, Buffer buffer) {
        return new ArrowFlushTask(1L, context, buffer, "tok", () -> Example.channel(service), callback, listener);
    }

    /**
     * Unwraps the ExecutionException, so tests compare the exact throwable the future failed with.
     */
    static Throwable failure(CompletableFuture<?> future) {
        return assertThrows(ExecutionException.class, () -> future.get(5, TimeUnit.SECONDS)).getCause();
    }

    @Test
    void flushOneTableSendsDecodableRowsWithBitmapsAndBlockOpType() throws Exception {
        // The second row sets id, leaves name unset, and sets score to null.
        Buffer buffer = Example.buffer(
                new ArrowRow(USERS, INSERT).setValue("id", 1L).setValue("name", "ada").setValue("score", 2.5),
                new ArrowRow(USERS, INSERT).setValue("id", 2L).setValue("score", null));

        assertEquals(true, flushTask(CONTEXT, buffer).call().get(5, TimeUnit.SECONDS));

        IngestionV2.MutateRequest request = service.received.get(0);
        assertEquals("s", request.getTableIdent().getSchemaName());
        assertEquals("users", request.getTableIdent().getTableName());
        assertEquals("tok", request.getServerToken());
        assertEquals(2, request.getDataBlock().getNumRows());
        // A NORMAL table with only INSERT rows: the block carries one block op type.
        assertEquals(INSERT, request.getDataBlock().getBlockOpType());
        // With authentication off, user name and token stay empty, while the instance id still
        // comes from the context.
        assertEquals("", request.getAccount().getUserIdent().getUserName() + request.getAccount().getToken());
        assertEquals(7L, request.getAccount().getUserIdent().getInstanceId());
        List<IngestionServiceStub.Row> rows = service.rows.get("s.users");
        assertEquals(Arrays.asList(1L, "ada", 2.5), rows.get(0).values());
        assertEquals(Arrays.asList(2L, null, null), rows.get(1).values());
        // Bits 0 and 2 are set, for id and the set-but-null score; name's bit stays clear although
        // its value is null too.
        assertEquals(BitSet.valueOf(new byte[]{0b101}), rows.get(1).isSet());
        // The callback learned the host from the channel before sending.
        assertEquals("127.0.0.1:8080", callback.targetHost);
        // One send notice for the one flushed request.
        assertEquals(1, sends.get());
    }

    @Test
    void acidTableSendsPerRowOpTypesAndAuthenticatedAccount() throws Exception {
        // Authentication on with a user id, and pooled memory off.
        CZIgsContext auth = new CZIgsContext(7L, "ws", true, "alice", 42L, "secret", false);
        flushTask(auth, Example.buffer(new ArrowRow(ORDERS, INSERT).setValue("id", 1L),
                new ArrowRow(ORDERS, DELETE).setValue("id", 2L))).call().get(5, TimeUnit.SECONDS);
        // The same, but with a null user id.
        CZIgsContext noUserId = new CZIgsContext(7L, "ws", true, "bob", null, "secret2", false);
        flushTask(noUserId, Example.buffer(new ArrowRow(ORDERS, INSERT))).call().get(5, TimeUnit.SECONDS);

        IngestionV2.MutateRequest request = service.received.get(0);
        // ACID keeps one op type per row, in row order.
        assertEquals(List.of(INSERT, DELETE), request.getDataBlock().getRowOpTypeList().getOpTypesList());
        assertEquals("alice", request.getAccount().getUserIdent().getUserName());
        assertEquals(42L, request.getAccount().getUserIdent().getUserId());
        assertEquals("secret", request.getAccount().getToken());
        assertEquals(DELETE, service.rows.get("s.orders").get(1).operationType());
        IngestionV2.Account account = service.received.get(1).getAccount();
        assertEquals("bob", account.getUserIdent().getUserName());
        // A null user id becomes 0 in the account, the protobuf default.
        assertEquals(0L, account.getUserIdent().getUserId());
    }

    @Test
    void emptyBufferAndRefusedRowsSendNothing() throws Exception {
        // An empty buffer still completes with true.
        assertEquals(true, flushTask(CONTEXT, new Buffer()).call().get(5, TimeUnit.SECONDS));

        // A DELETE on a NORMAL table fails the future with FlushTaskCallException wrapping
        // IllegalArgumentException.
        Throwable t = failure(flushTask(CONTEXT, Example.buffer(new ArrowRow(USERS, DELETE))).call());
        assertInstanceOf(FlushTaskCallException.class, t);
        assertInstanceOf(IllegalArgumentException.class, t.getCause());
        // Neither call wrote a request, yet exactly one send notice was counted across the two
        // calls.
        assertTrue(service.received.isEmpty());
        assertEquals(1, sends.get());
    }

    @Test
    void failingWriteReachesOnFailureAndListener() {
        RuntimeException broken = new RuntimeException("stream closed");
        // A service on which every write throws.
        StreamObserver<IngestionV2.MutateRequest> failing = new IngestionServiceStub<>(callback) {
            @Override
            public void onNext(IngestionV2.MutateRequest request) {
                throw broken;
            }
        };
        // Built directly, so the channel uses this failing service; the server token is null.
        ArrowFlushTask task = new ArrowFlushTask(1L, CONTEXT, Example.buffer(new ArrowRow(USERS, INSERT)), null,
                () -> new ChannelManager.ChannelData<>(HostAndPort.fromParts("127.0.0.1", 1), failing), callback, listener);

        // The write's own exception fails the future unwrapped rather than inside
        // FlushTaskCallException, and the listener was notified before the write.
        assertSame(broken, failure(task.call()));
        assertEquals(1, sends.get());
    }

    @Test
    void multiFlushSendsEachTableWithItsTokenOrNothing() throws Exception {
        Example.Callback<IngestionV2.MultiMutateRequest> multiCallback = new Example.Callback<>();
        IngestionServiceStub<IngestionV2.MultiMutateRequest> multiService = new IngestionServiceStub<>(multiCallback);
        // Only users has a token; orders has no entry.
        MultiTable multiTable = new MultiTable(Map.of(new TableIdentifier("s", "users"), "t-users"));
        // Users rows 1 and 3 surround an orders row, so grouping must gather them into one request
        // in buffer order.
        Buffer buffer = Example.buffer(new ArrowRow(USERS, INSERT).setValue("id", 1L),
                new ArrowRow(ORDERS, DELETE).setValue("id", 2L), new ArrowRow(USERS, INSERT).setValue("id", 3L));

        new MultiFlushTask(multiTable, 9L, CONTEXT, buffer, () -> Example.channel(multiService), multiCallback, listener)
                .call().get(5, TimeUnit.SECONDS);

        // One request per table, not one per row.
        assertEquals(2, multiService.received.size());
        for (IngestionV2.MutateRequest request : multiService.received) {
            boolean users = request.getTableIdent().getTableName().equals("users");
            // A table without a token gets the protobuf default, an empty string.
            assertEquals(users ? "t-users" : "", request.getServerToken());
            assertEquals(users ? 2 : 1, request.getDataBlock().getNumRows());
        }
        assertEquals(List.of(1L, 3L), multiService.rows.get("s.users").stream().map(r -> r.values().get(0)).toList());

        // A DELETE on the NORMAL users table makes the whole next multi flush fail.
        buffer.add(new ArrowRow(USERS, DELETE));
        assertInstanceOf(FlushTaskCallException.class, failure(new MultiFlushTask(multiTable, 10L, CONTEXT, buffer,
                () -> Example.channel(multiService), multiCallback, listener).call()));
        // The failed flush wrote nothing more.
        assertEquals(2, multiService.received.size());
    }

    @Test
    void resendWritesStoredRequestAndAlwaysCountsDown() throws Exception {
        // A real flush first, so that there is a stored request to resend.
        flushTask(CONTEXT, Example.buffer(new ArrowRow(USERS, INSERT).setValue("id", 1L))).call().get(5, TimeUnit.SECONDS);
        IngestionV2.MutateRequest request = service.received.get(0);
        NotifyScheduledExecutorService pool = new NotifyScheduledExecutorService(1);
        // Two retries left, one for each resend task below.
        AtomicInteger retryCount = new AtomicInteger(2);
        try {
            // The resend writes the very same request, so received holds it twice.
            assertEquals(true, new ArrowStreamTask(new Session(), pool, retryCount, CONTEXT, 10, RetryMode.ROW_REQUEST_MODE,
                    request, null, () -> Example.channel(service), callback, listener).call().get(5, TimeUnit.SECONDS));
            assertEquals(List.of(request, request), service.received);

            IllegalStateException noChannel = new IllegalStateException("no channel");
            // A channel supplier that throws makes the future fail with that same exception.
            assertSame(noChannel, failure(new ArrowStreamTask(new Session(), pool, retryCount, CONTEXT, 10,
                    RetryMode.BATCH_REQUEST_MODE, request, null, () -> {
                        throw noChannel;
                    }, callback, listener).call()));
            // Draining the pool ensures both scheduled resends have finished before the counters
            // are read.
            pool.shutdown();
            assertTrue(pool.awaitTermination(5, TimeUnit.SECONDS));
            // Each resend used one retry and raised one retry notice, whether it succeeded or
            // failed.
            assertEquals(0, retryCount.get());
            assertEquals(2, retries.get());
        } finally {
            pool.shutdownNow();
        }
    }

    @Test
    void skipCallCompletesOrFailsAndGivesBackRetryCount() {
        // skipCall with no cause completes the flush task's future with true, even with an empty
        // buffer.
        assertEquals(true, flushTask(CONTEXT, new Buffer()).skipCall(null).join());
        IllegalStateException cause = new IllegalStateException("skipped");
        AtomicInteger retryCount = new AtomicInteger(1);
        // No pool and no channel supplier, because skipCall is expected to need neither.
        ArrowStreamTask task = new ArrowStreamTask(new Session(), null, retryCount, CONTEXT, 0, RetryMode.BATCH_REQUEST_MODE,
                IngestionV2.MutateRequest.getDefaultInstance(), null, null, callback, listener);
        // With a cause, the future fails with that exact throwable.
        assertSame(cause, failure(task.skipCall(cause)));
        // Skipping still uses up the retry: the count drops from 1 to 0.
        assertEquals(0, retryCount.get());
    }
}
