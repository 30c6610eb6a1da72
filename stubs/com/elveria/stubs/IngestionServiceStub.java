/*
 * Stand-in for the ingestion service, which can't be had here. It is handed to the tasks as the
 * ChannelData stream observer: it decodes each received MutateRequest (Arrow payload and is-set
 * bitmaps), keeps the rows per table, and answers a MutateResponse with the request's batch id.
 */
package com.elveria.stubs;

import cz.proto.ingestion.v2.IngestionV2;

import io.grpc.stub.StreamObserver;

import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.VectorSchemaRoot;
import org.apache.arrow.vector.ipc.ArrowStreamReader;
import org.apache.arrow.vector.util.Text;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IngestionServiceStub<T> implements StreamObserver<T> {
    /** One decoded row: its operation, its values (null where unset or set to null) and the columns it set. */
    public record Row(IngestionV2.OperationType operationType, List<Object> values, BitSet isSet) {
    }

    public final List<IngestionV2.MutateRequest> received = new ArrayList<>();
    /** Rows per "schema.table", in arrival order. */
    public final Map<String, List<Row>> rows = new LinkedHashMap<>();
    private final StreamObserver<IngestionV2.MutateResponse> responses;

    public IngestionServiceStub(StreamObserver<IngestionV2.MutateResponse> responses) {
        this.responses = responses;
    }

    @Override
    public void onNext(T request) {
        if (request instanceof IngestionV2.MultiMutateRequest multi) {
            multi.getMutateRequestsList().forEach(this::receive);
        } else {
            receive((IngestionV2.MutateRequest) request);
        }
    }

    private void receive(IngestionV2.MutateRequest request) {
        IngestionV2.DataBlock block = request.getDataBlock();
        IngestionV2.TableIdentifier table = request.getTableIdent();
        List<Row> tableRows = rows.computeIfAbsent(table.getSchemaName() + "." + table.getTableName(), k -> new ArrayList<>());
        byte[] bitMaps = block.getIsSetBitmapsPayload().toByteArray();
        try (RootAllocator allocator = new RootAllocator();
             ArrowStreamReader reader = new ArrowStreamReader(new ByteArrayInputStream(block.getArrowPayload().toByteArray()), allocator)) {
            VectorSchemaRoot root = reader.getVectorSchemaRoot();
            reader.loadNextBatch();
            int columns = root.getFieldVectors().size();
            int bytesPerRow = (columns + 7) / 8;
            for (int r = 0; r < root.getRowCount(); r++) {
                List<Object> values = new ArrayList<>();
                BitSet isSet = new BitSet();
                for (int c = 0; c < columns; c++) {
                    FieldVector vector = root.getVector(c);
                    Object value = vector.getObject(r);
                    values.add(value instanceof Text ? value.toString() : value);
                    if ((bitMaps[r * bytesPerRow + c / 8] & (1 << (c % 8))) != 0) {
                        isSet.set(c);
                    }
                }
                tableRows.add(new Row(block.hasBlockOpType() ? block.getBlockOpType()
                        : block.getRowOpTypeList().getOpTypes(r), values, isSet));
            }
        } catch (IOException e) {
            responses.onError(e);
            return;
        }
        received.add(request);
        responses.onNext(IngestionV2.MutateResponse.newBuilder().setBatchId(request.getBatchId()).build());
    }

    @Override
    public void onError(Throwable t) {
        responses.onError(t);
    }

    @Override
    public void onCompleted() {
        responses.onCompleted();
    }
}
