/*
 * Packs buffered operations for several tables into one MultiMutateRequest and writes it to a
 * stream from the channel supplier. callInternal groups operations by table and builds one
 * Arrow-encoded MutateRequest per table in parallel. All of these share a batch id and a
 * timestamp. The combined request is then sent through the RPC callback, as in the single-table
 * task. The first IOException from any table aborts the whole batch, and an empty buffer completes
 * the future with true without sending.
 */
package com.elveria.platform.flusher;

import com.elveria.platform.arrow.ArrowRecordBatchWriter;
import com.elveria.platform.arrow.ArrowTable;
import com.elveria.platform.client.CZIgsContext;
import com.elveria.platform.client.RpcRequestCallback;
import com.elveria.platform.client.api.ArrowRow;
import com.elveria.platform.client.api.ClientContext;
import com.elveria.platform.client.api.Listener;
import com.elveria.platform.client.api.multi.MultiTable;
import com.elveria.platform.client.api.multi.TableIdentifier;
import com.elveria.platform.connection.ChannelManager;
import com.elveria.platform.metrics.NettyMemoryMetrics;
import com.elveria.platform.operator.WriteOperation;

import cz.proto.ingestion.Ingestion;
import cz.proto.ingestion.v2.IngestionV2;
import com.google.common.base.Preconditions;
import com.google.protobuf.UnsafeByteOperations;
import scala.Tuple2;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

/**
 * 多表数据写入 Task
 */
public class MultiFlushTask extends AbstractTask {
    private MultiTable multiTable;
    private long batchId;
    private ClientContext context;
    private Buffer buffer;
    private Supplier<ChannelManager.ChannelData<IngestionV2.MultiMutateRequest>> channelDataSupplier;
    private RpcRequestCallback<IngestionV2.MultiMutateRequest> rpcRequestCallback;
    private Listener listener;
    private boolean pooledAllocatorSupport;

    public MultiFlushTask(MultiTable multiTable,
                          long batchId,
                          ClientContext context,
                          Buffer buffer,
                          Supplier<ChannelManager.ChannelData<IngestionV2.MultiMutateRequest>> channelDataSupplier,
                          RpcRequestCallback<IngestionV2.MultiMutateRequest> rpcRequestCallback,
                          Listener listener) {
        this.multiTable = multiTable;
        this.batchId = batchId;
        this.context = context;
        this.buffer = buffer;
        this.channelDataSupplier = channelDataSupplier;
        this.rpcRequestCallback = rpcRequestCallback;
        this.listener = listener;
        // The context must be a CZIgsContext, or construction fails with ClassCastException.
        this.pooledAllocatorSupport = ((CZIgsContext)context).isPooledAllocatorSupport();
    }

    @Override
    public void callPrepare() throws Exception {
        //  初始化netty allocator 内存指标
        NettyMemoryMetrics.getInstance(false);
    }
    @Override
    public void callInternal() throws Exception {
        // 1. buffer不为空
        if (!this.buffer.isEmpty()) {
            IngestionV2.MultiMutateRequest.Builder builder = IngestionV2.MultiMutateRequest.newBuilder();
            // 公用时间戳
            long timestamp = System.currentTimeMillis();
            builder.setBatchId(batchId);
            builder.setWriteTimestamp(timestamp);

            // Each key is one table, and each list needs at least one operation because its first
            // element supplies the table.
            Map<TableIdentifier, List<WriteOperation>> maps = this.buffer.getOperationMaps();
            // Holds the first IOException raised by any parallel worker; compareAndSet keeps later
            // ones from replacing it.
            AtomicReference<IOException> exception = new AtomicReference<>();

            // 并发构造每张表对应的request请求，任一表出现IOException则整体失败
            maps.entrySet().stream().parallel().forEach((entry) -> {
                try {
                    // Entries not yet started skip their work once a failure is recorded, while
                    // entries already running still finish.
                    if (null != exception.get()) return;
                    List<WriteOperation> operationList = entry.getValue();
                    // The row count is the size of this table's own list, e.g. 3 operations for t1
                    // and 5 for t2 give numRows 3 and 5.
                    int numRows = operationList.size();
                    ArrowTable table = entry.getValue().get(0).getTable();
                    // 2. 构造ArrowRecordBatchWriter
                    ArrowRecordBatchWriter recordBatchWriter = new ArrowRecordBatchWriter(table, pooledAllocatorSupport, numRows);
                    for (WriteOperation writeOperation : operationList) {
                        // Every operation must be an ArrowRow. A failed cast is not an
                        // IOException, so it escapes the parallel forEach and fails call directly.
                        recordBatchWriter.write((ArrowRow)writeOperation);
                    }
                    // 3. 完成数据交换数据写入,导出opertionType列表、是否为NULL的字节序列、数据内容的字节序列
                    recordBatchWriter.finish();

                    List<IngestionV2.OperationType> operationTypes = recordBatchWriter.getOperationTypes();
                    byte[] isSetBitMap = recordBatchWriter.encodeIsSetBitMaps();
                    byte[] arrow_payload = recordBatchWriter.encodeArrowRow();

                    //释放ArrowRecordBatchWriter引用
                    recordBatchWriter = null;

                    // Account and identity are rebuilt per table from the same context values, so
                    // every nested request carries identical credentials.
                    IngestionV2.Account account = IngestionV2.Account.newBuilder()
                            .setUserIdent(
                                    IngestionV2.UserIdentifier.newBuilder()
                                            .setInstanceId(this.context.instanceId())
                                            .setWorkspace(this.context.workspace())
                                            .build()
                            ).build();
                    IngestionV2.MutateRequest.Builder requestBuilder = IngestionV2.MutateRequest.newBuilder()
                            .setBatchId(this.batchId)
                            .setWriteTimestamp(timestamp)
                            .setTableIdent(IngestionV2.TableIdentifier.newBuilder()
                                    .setInstanceId(context.instanceId())
                                    .setWorkspace(context.workspace())
                                    .setSchemaName(table.getSchemaName())
                                    .setTableName(table.getTableName())
                                    .build())
                            .setAccount(account);

                    // Server tokens are kept per table by the MultiTable, and one is set only when
                    // it exists for this key.
                    String serverToken = this.multiTable.getServerToken(entry.getKey());
                    if (serverToken != null) {
                        requestBuilder.setServerToken(serverToken);
                    }
                    // The byte arrays are wrapped without copying.
                    IngestionV2.DataBlock.Builder dataBlockBuilder = IngestionV2.DataBlock.newBuilder()
                            .setArrowPayload(UnsafeByteOperations.unsafeWrap(arrow_payload))
                            .setIsSetBitmapsPayload(UnsafeByteOperations.unsafeWrap(isSetBitMap))
                            .setNumRows(numRows);

                    // Non-ACID tables must report exactly one INSERT type and get it as a block op
                    // type, while ACID tables send per-row types. Any other list for a non-ACID
                    // table throws IllegalArgumentException, which is not an IOException and so
                    // escapes the parallel loop.
                    Tuple2<Class, ?> tuple2 = buildOpTypeInfo(operationTypes, table.getIgsTableType());
                    if (tuple2._1 == IngestionV2.OperationType.class) {
                        dataBlockBuilder.setBlockOpType((IngestionV2.OperationType)tuple2._2);
                    } else {
                        dataBlockBuilder.setRowOpTypeList((IngestionV2.OperationTypeList)tuple2._2);
                    }

                    requestBuilder.setDataBlock(dataBlockBuilder.build());
                    // With authentication, the nested account adds the user name, the token and
                    // the user id, the last only when non-null, since protobuf setters reject
                    // null.
                    if(this.context.authentication()) {
                        IngestionV2.UserIdentifier.Builder userIdentifierBuilder = IngestionV2.UserIdentifier.newBuilder()
                                .setInstanceId(this.context.instanceId())
                                .setWorkspace(this.context.workspace())
                                .setUserName(this.context.userName());
                        if(this.context.userId() != null) {
                            userIdentifierBuilder.setUserId(this.context.userId());
                        }
                        IngestionV2.Account.Builder accountBuilder = account.toBuilder();
                        accountBuilder.setUserIdent(userIdentifierBuilder.build());
                        accountBuilder.setToken(this.context.token());
                        requestBuilder.setAccount(accountBuilder.build());
                    }
                    IngestionV2.MutateRequest mutateRequest = requestBuilder.build();
                    // The shared builder is not thread-safe, so additions are locked on this task.
                    // Requests are appended in completion order, not map order.
                    synchronized (this) {
                        builder.addMutateRequests(mutateRequest);
                    }
                } catch (IOException ioe) {
                    exception.compareAndSet(null, ioe);
                }
            });

            // Rethrown after all workers finish, so call completes the future exceptionally and
            // nothing is sent.
            if (null != exception.get()) {
                throw exception.get();
            }

            IngestionV2.MultiMutateRequest multiMutateRequest = builder.build();

            // Fetched only after the whole request is built, so a failed build never takes a
            // channel.
            ChannelManager.ChannelData<IngestionV2.MultiMutateRequest> channelData = channelDataSupplier.get();
            rpcRequestCallback.setTargetHost(channelData.hostPort.toString());
            // The callback runs first, then the write is serialized on the stream observer; a
            // write error goes to onFailure with the same request and future.
            rpcRequestCallback.onSuccess(multiMutateRequest, future);
            try {
                synchronized (channelData.streamObserver) {
                    channelData.streamObserver.onNext(multiMutateRequest);
                }
            } catch (Throwable t) {
                rpcRequestCallback.onFailure(multiMutateRequest, future, t);
            }
        }
        else {
            // Nothing to send counts as success.
            future.complete(true);
        }
        // Not reached when building throws, since the exception leaves callInternal first.
        listener.onApplyRpcSend();
    }

    /**
     * For example, [INSERT] on a non-ACID table becomes a single block op type and [INSERT,
     * UPDATE] there fails, while an ACID table keeps the whole list per row.
     */
    private Tuple2<Class, Object> buildOpTypeInfo(List<IngestionV2.OperationType> operationTypeList, Ingestion.IGSTableType igsTableType) {
        if (igsTableType != Ingestion.IGSTableType.ACID) {
            // 普通表/集群表只支持INSERT操作
            Preconditions.checkArgument(
                    operationTypeList.size() == 1
                            && operationTypeList.get(0) == IngestionV2.OperationType.INSERT, "Common & ClusterTable only support Insert Operation.");
            return new Tuple2<>(IngestionV2.OperationType.class, operationTypeList.get(0));
        }

        return new Tuple2<>(IngestionV2.OperationTypeList.class, IngestionV2.OperationTypeList.newBuilder().addAllOpTypes(operationTypeList).build());
    }

    @Override
    public long getId() {
        return batchId;
    }

    @Override
    public Buffer getBuffer() {
        return buffer;
    }
}
