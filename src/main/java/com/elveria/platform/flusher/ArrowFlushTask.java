/*
 * Turns one buffer of row operations for a single table into an Arrow-encoded MutateRequest and
 * writes it to a stream taken from the channel supplier. callInternal encodes the rows and builds
 * the table identity, account and data block. It chooses block-level or per-row operation types by
 * table type, then hands the request to the RPC callback and the stream. The inherited future is
 * completed on the callback path, by onFailure on a send error, or with true directly when the
 * buffer is empty.
 */
package com.elveria.platform.flusher;

import com.elveria.platform.arrow.ArrowRecordBatchWriter;
import com.elveria.platform.arrow.ArrowTable;
import com.elveria.platform.client.CZIgsContext;
import com.elveria.platform.client.RpcRequestCallback;
import com.elveria.platform.client.api.ArrowRow;
import com.elveria.platform.client.api.ClientContext;
import com.elveria.platform.client.api.Listener;
import com.elveria.platform.connection.ChannelManager;
import com.elveria.platform.metrics.NettyMemoryMetrics;
import com.elveria.platform.operator.WriteOperation;

import cz.proto.ingestion.Ingestion;
import cz.proto.ingestion.v2.IngestionV2;
import com.google.common.base.Preconditions;
import com.google.protobuf.UnsafeByteOperations;
import scala.Tuple2;

import java.util.List;
import java.util.function.Supplier;

/**
 * 单表数据写入 Task
 */
public class ArrowFlushTask extends AbstractTask {
    private long batchId;
    private ClientContext context;
    private Buffer buffer;
    private String serverToken;
    private Supplier<ChannelManager.ChannelData<IngestionV2.MutateRequest>> channelDataSupplier;
    private RpcRequestCallback<IngestionV2.MutateRequest> rpcRequestCallback;
    private Listener listener;
    private boolean pooledAllocatorSupport;

    public ArrowFlushTask(long batchId,
                          ClientContext context,
                          Buffer buffer,
                          String serverToken,
                          Supplier<ChannelManager.ChannelData<IngestionV2.MutateRequest>> channelDataSupplier,
                          RpcRequestCallback<IngestionV2.MutateRequest> rpcRequestCallback,
                          Listener listener) {
        this.batchId = batchId;
        this.context = context;
        this.buffer = buffer;
        this.serverToken = serverToken;
        this.channelDataSupplier = channelDataSupplier;
        this.rpcRequestCallback = rpcRequestCallback;
        this.listener = listener;
        // Requires the context to be a CZIgsContext; any other ClientContext fails here with
        // ClassCastException.
        this.pooledAllocatorSupport = ((CZIgsContext) context).isPooledAllocatorSupport();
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
            // All operations in the buffer are taken to target one table, so the first operation's
            // table supplies the schema and the request identity.
            ArrowTable table = this.buffer.getOperations().get(0).getTable();
            int numRows = buffer.getCurrentLines();
            List<WriteOperation> operationList = this.buffer.getOperations();

            ArrowRecordBatchWriter recordBatchWriter = new ArrowRecordBatchWriter(table, pooledAllocatorSupport, buffer.getCurrentLines());
            for (WriteOperation writeOperation : operationList) {
                // Every buffered operation must be an ArrowRow, or the cast throws and call
                // completes the future exceptionally.
                recordBatchWriter.write((ArrowRow)writeOperation);
            }
            // 3. 完成数据交换数据写入,导出opertionType列表、是否为NULL的字节序列、数据内容的字节序列
            recordBatchWriter.finish();

            List<IngestionV2.OperationType> operationTypes = recordBatchWriter.getOperationTypes();
            byte[] isSetBitMap = recordBatchWriter.encodeIsSetBitMaps();
            byte[] arrow_payload = recordBatchWriter.encodeArrowRow();
            //释放ArrowRecordBatchWriter引用
            recordBatchWriter = null;
            // Base account carrying only instance and workspace; it is replaced below by a
            // user-specific account when authentication is on.
            IngestionV2.Account account = IngestionV2.Account.newBuilder()
                    .setUserIdent(
                            IngestionV2.UserIdentifier.newBuilder()
                                    .setInstanceId(this.context.instanceId())
                                    .setWorkspace(this.context.workspace())
                                    .build()
                    ).build();

            IngestionV2.MutateRequest.Builder requestBuilder = IngestionV2.MutateRequest.newBuilder()
                    .setBatchId(this.batchId)
                    .setWriteTimestamp(System.currentTimeMillis())
                    .setTableIdent(IngestionV2.TableIdentifier.newBuilder()
                            .setInstanceId(context.instanceId())
                            .setWorkspace(context.workspace())
                            .setSchemaName(table.getSchemaName())
                            .setTableName(table.getTableName())
                            .build())
                    .setAccount(account);

            // The server token is optional, and the field stays unset when none was supplied.
            if (this.serverToken != null) {
                requestBuilder.setServerToken(this.serverToken);
            }
            // unsafeWrap shares the byte arrays instead of copying them, so they must not be
            // modified after this point.
            IngestionV2.DataBlock.Builder dataBlockBuilder = IngestionV2.DataBlock.newBuilder()
                    .setArrowPayload(UnsafeByteOperations.unsafeWrap(arrow_payload))
                    .setIsSetBitmapsPayload(UnsafeByteOperations.unsafeWrap(isSetBitMap))
                    .setNumRows(numRows);
            // The tuple's first element tells which kind of op-type value the second element
            // holds.
            Tuple2<Class, ?> tuple2 = buildOpTypeInfo(operationTypes, table.getIgsTableType());
            if (tuple2._1 == IngestionV2.OperationType.class) {
                dataBlockBuilder.setBlockOpType((IngestionV2.OperationType)tuple2._2);
            } else {
                dataBlockBuilder.setRowOpTypeList((IngestionV2.OperationTypeList)tuple2._2);
            }

            requestBuilder.setDataBlock(dataBlockBuilder.build());
            // The account is rebuilt from the base one with the user name, the token and an
            // optional user id. The user id is set only when non-null because protobuf setters
            // reject null.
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
            IngestionV2.MutateRequest request = requestBuilder.build();
            // A channel is fetched at send time, so the supplier decides at this moment which host
            // receives the batch.
            ChannelManager.ChannelData<IngestionV2.MutateRequest> channelData = channelDataSupplier.get();
            rpcRequestCallback.setTargetHost(channelData.hostPort.toString());
            // The callback receives the request and the future before the write. If onNext throws,
            // onFailure receives the same pair together with the error.
            rpcRequestCallback.onSuccess(request, future);
            try {
                // Serializes writes on the stream observer, so concurrent senders on the same
                // observer never overlap their onNext calls.
                synchronized (channelData.streamObserver) {
                    channelData.streamObserver.onNext(request);
                }
            } catch (Throwable t) {
                rpcRequestCallback.onFailure(request, future, t);
            }
        }
        else {
            // An empty buffer sends nothing and counts as success.
            future.complete(true);
        }
        // Runs in both the sent case and the empty case, but is skipped if anything above throws.
        listener.onApplyRpcSend();
    }

    /**
     * Non-ACID tables must yield exactly one operation type, INSERT, which is sent once for the
     * whole block. For example, [INSERT] gives setBlockOpType(INSERT), while [INSERT, DELETE]
     * fails with IllegalArgumentException. ACID tables send the full list as per-row op types.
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
