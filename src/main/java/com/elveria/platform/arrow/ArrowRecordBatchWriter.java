/*
 * Rows enter through write one at a time and fill the next slot of every column vector, while one
 * bitmap and one operation type per row are appended alongside. finish fixes the batch length, and
 * the getters and encoders then read the result. The vectors get their memory from an allocator
 * the writer owns: a child of one process-wide Netty-backed root when pooling is on, or a root of
 * its own otherwise. Column i of a row maps to field i of the table's schema, which is the same
 * indexing ArrowRow uses.
 */
package com.elveria.platform.arrow;

import com.elveria.platform.client.api.ArrowRow;

import cz.proto.ingestion.Ingestion;
import cz.proto.ingestion.v2.IngestionV2;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.memory.netty.NettyAllocationManager;
import org.apache.arrow.vector.BigIntVector;
import org.apache.arrow.vector.BitVector;
import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.Float4Vector;
import org.apache.arrow.vector.Float8Vector;
import org.apache.arrow.vector.IntVector;
import org.apache.arrow.vector.SmallIntVector;
import org.apache.arrow.vector.TinyIntVector;
import org.apache.arrow.vector.VarBinaryVector;
import org.apache.arrow.vector.VarCharVector;
import org.apache.arrow.vector.VectorSchemaRoot;
import org.apache.arrow.vector.ipc.ArrowStreamWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Writes the rows of one table, in order, into one Arrow record batch of the table's schema; a
 * column that a row did not set is null.
 * <p>
 * encodeArrowRow gives the Arrow IPC stream bytes (the schema and the batch). encodeIsSetBitMaps
 * gives, for each row in order, ceil(columns / 8) bytes in which bit i (least significant bit of
 * byte i / 8 first) is set when the row set column i. Both are read after finish; encodeArrowRow
 * frees the writer's memory, so it is called last.
 */
public class ArrowRecordBatchWriter {
    /** Shared by all writers with pooled allocator support, on Netty's pooled memory. */
    private static final BufferAllocator POOLED_ALLOCATOR = new RootAllocator(RootAllocator.configBuilder()
            .allocationManagerFactory(NettyAllocationManager.FACTORY).build());

    /**
     * After construction only its table type is read, to choose how getOperationTypes reports
     * types.
     */
    private final ArrowTable table;
    /**
     * Owned by this writer and closed in encodeArrowRow. With pooling it is a child of
     * POOLED_ALLOCATOR named after the table, reserving nothing up front and unbounded above, so
     * closing it returns memory to the shared root; this class never closes that root.
     */
    private final BufferAllocator allocator;
    private final VectorSchemaRoot root;
    private final int columns;
    /**
     * Grows by ceil(columns / 8) bytes per written row; with three columns and two rows it holds
     * two bytes.
     */
    private final ByteArrayOutputStream isSetBitMaps = new ByteArrayOutputStream();
    private final List<IngestionV2.OperationType> rowOperationTypes = new ArrayList<>();
    /**
     * Index of the next row slot, which is also the number of rows written so far.
     */
    private int rowCount;

    public ArrowRecordBatchWriter(ArrowTable table, boolean pooledAllocatorSupport, int rows) {
        this.table = table;
        this.allocator = pooledAllocatorSupport
                ? POOLED_ALLOCATOR.newChildAllocator(table.getTableName(), 0, Long.MAX_VALUE)
                : new RootAllocator();
        this.root = VectorSchemaRoot.create(table.getSchema(), allocator);
        this.columns = table.getSchema().getFields().size();
        for (FieldVector vector : root.getFieldVectors()) {
            // rows only sizes the first allocation; setSafe in setValue grows a vector when more
            // rows arrive, so a low estimate costs a reallocation, not a failure.
            vector.setInitialCapacity(rows);
            vector.allocateNew();
        }
    }

    public void write(ArrowRow row) {
        // Example: 3 columns gives (3 + 7) / 8 = 1 byte; 9 columns gives 2 bytes, with column 8 in
        // bit 0 of the second byte.
        byte[] bitMap = new byte[(columns + 7) / 8];
        for (int i = 0; i < columns; i++) {
            if (row.isSet(i)) {
                // A row that set columns 0 and 2 gets 1 | 4 = 0b101; the bit records that the
                // column was set even when its value is null.
                bitMap[i / 8] |= (byte) (1 << (i % 8));
                // A null value, like an unset column, leaves the slot unwritten, so Arrow reads it
                // as null while the bitmap still tells a set null from an unset column.
                if (row.getValue(i) != null) {
                    setValue(root.getVector(i), rowCount, row.getValue(i));
                }
            }
        }
        // The bitmap, the operation type and rowCount advance together, so entry n of each belongs
        // to the same row.
        isSetBitMaps.writeBytes(bitMap);
        rowOperationTypes.add(row.getOperationType());
        rowCount++;
    }

    /**
     * Chooses the conversion from the vector's concrete class, not from the value's type. Any
     * Number is narrowed by Java's rules, so 300 written to a TinyIntVector becomes 44 and 2.9
     * written to an IntVector becomes 2.
     */
    private static void setValue(FieldVector vector, int index, Object value) {
        if (vector instanceof BigIntVector v) {
            v.setSafe(index, ((Number) value).longValue());
        } else if (vector instanceof IntVector v) {
            v.setSafe(index, ((Number) value).intValue());
        } else if (vector instanceof SmallIntVector v) {
            v.setSafe(index, ((Number) value).shortValue());
        } else if (vector instanceof TinyIntVector v) {
            v.setSafe(index, ((Number) value).byteValue());
        } else if (vector instanceof Float8Vector v) {
            v.setSafe(index, ((Number) value).doubleValue());
        } else if (vector instanceof Float4Vector v) {
            v.setSafe(index, ((Number) value).floatValue());
        } else if (vector instanceof BitVector v) {
            // Needs a Boolean; any other value fails with ClassCastException. false is stored as
            // 0.
            v.setSafe(index, (Boolean) value ? 1 : 0);
        } else if (vector instanceof VarCharVector v) {
            // Any object is accepted and stored as the UTF-8 bytes of its toString.
            v.setSafe(index, value.toString().getBytes(StandardCharsets.UTF_8));
        } else if (vector instanceof VarBinaryVector v) {
            v.setSafe(index, (byte[]) value);
        } else {
            // Reached for every vector class not listed above. When it throws from write, earlier
            // columns of that row are already stored but no bitmap is appended and rowCount does
            // not advance.
            throw new IllegalArgumentException("Unsupported column type " + vector.getField().getType());
        }
    }

    public void finish() {
        // Without this the root keeps row count 0, and the encoded batch carries no rows whatever
        // write stored.
        root.setRowCount(rowCount);
    }

    /**
     * ACID tables: one type per row in row order; other tables: each distinct type once, in
     * first-seen order.
     */
    public List<IngestionV2.OperationType> getOperationTypes() {
        // Example: INSERT, INSERT, UPDATE gives all three for an ACID table and INSERT, UPDATE for
        // any other table.
        if (table.getIgsTableType() == Ingestion.IGSTableType.ACID) {
            // Returns the internal list itself, so a later write shows up in it.
            return rowOperationTypes;
        }
        // LinkedHashSet drops repeats while keeping the order in which each type first appeared.
        return new ArrayList<>(new LinkedHashSet<>(rowOperationTypes));
    }

    public byte[] encodeIsSetBitMaps() {
        // The row bitmaps back to back in write order, each ceil(columns / 8) bytes; the array is
        // empty when no row was written.
        return isSetBitMaps.toByteArray();
    }

    public byte[] encodeArrowRow() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // start writes the schema message, writeBatch writes the current contents of root as one
        // record batch, and end writes the end-of-stream marker. The writer is closed before the
        // finally block runs.
        try (ArrowStreamWriter writer = new ArrowStreamWriter(root, null, out)) {
            writer.start();
            writer.writeBatch();
            writer.end();
        } finally {
            // Runs even when writing fails, so the vectors' memory is always released; afterwards
            // the writer must not be used again.
            root.close();
            allocator.close();
        }
        return out.toByteArray();
    }
}
