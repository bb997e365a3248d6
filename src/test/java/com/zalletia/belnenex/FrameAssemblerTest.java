package com.zalletia.belnenex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalletia.belnenex.tvremote.FrameAssembler;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import app.util.PacketWriter;

/** PacketWriter's chunks, as the camera sends them, read back by the mirror's FrameAssembler. */
public class FrameAssemblerTest {
    /**
     * frames and valid are filled together: entry i of each belongs to the i-th delivered frame.
     */
    private final List<byte[]> frames = new ArrayList<>();
    private final List<Boolean> valid = new ArrayList<>();
    private final FrameAssembler assembler = new FrameAssembler();
    private final List<byte[]> chunks = new ArrayList<>();

    public FrameAssemblerTest() {
        assembler.setListener(new FrameAssembler.FrameListener() {
            @Override
            public void onFrame(int streamId, ByteArrayOutputStream frameBuffer, boolean inSync, String from) {
                // toByteArray copies the bytes as they are at the callback.
                frames.add(frameBuffer.toByteArray());
                valid.add(inSync);
            }
        });
    }

    /**
     * The bytes are (i * 31 + seed), cut to a byte. For example, i = 9 with seed 0 gives 279,
     * stored as 23.
     */
    private byte[] frame(int size, int seed) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (i * 31 + seed);
        }
        return data;
    }

    private void split(byte[] data) {
        PacketWriter writer = new PacketWriter();
        writer.setListener(new PacketWriter.ChunkListener() {
            @Override
            public void onChunk(byte[] packet) {
                // Each chunk is copied as 44 header bytes plus the payload size read at offset 36.
                // The copy also keeps a chunk fixed if the writer reuses the packet array.
                int size = FrameAssembler.readInt(packet, 36);
                byte[] copy = new byte[44 + size];
                System.arraycopy(packet, 0, copy, 0, copy.length);
                chunks.add(copy);
            }
        });
        writer.sendChunks(0, 7L, 99L, 90, new byte[1450], data);
    }

    @Test
    public void framesOfOneTwoAndManyChunksArriveWhole() {
        int[] sizes = {1000, 2000, 5600, 4300};
        for (int i = 0; i < sizes.length; i++) {
            byte[] data = frame(sizes[i], i);
            chunks.clear();
            split(data);
            // The chunk count is size / 1400 rounded up: 1000 gives 1, 2000 gives 2, 5600 gives 4
            // and 4300 gives 4.
            assertEquals((sizes[i] + 1399) / 1400, chunks.size());
            for (byte[] chunk : chunks) {
                assembler.handlePacket("tv", chunk);
            }
            assertEquals(i + 1, frames.size());
            assertArrayEquals(data, frames.get(i));
            assertTrue(valid.get(i));
        }
    }

    @Test
    public void aLostChunkMarksTheFrameInvalid() {
        // 4000 bytes make three chunks; the middle one (index 1) is never handed over.
        split(frame(4000, 1));
        assembler.handlePacket("tv", chunks.get(0));
        assembler.handlePacket("tv", chunks.get(2));
        // The next frame's first chunk closes the broken one.
        chunks.clear();
        split(frame(3000, 2));
        for (byte[] chunk : chunks) {
            assembler.handlePacket("tv", chunk);
        }
        assertEquals(2, frames.size());
        assertFalse(valid.get(0));
        assertTrue(valid.get(1));
    }

    @Test
    public void aWholeFrameClosedByTheNextFramesFirstChunkIsValid() {
        split(frame(2000, 3));
        for (byte[] chunk : chunks) {
            // Its last chunk is not marked as the last, so the frame ends with the next one.
            ByteBuffer.wrap(chunk).putInt(24, 5);
            assembler.handlePacket("tv", chunk);
        }
        chunks.clear();
        split(frame(3000, 4));
        // Only the first chunk of the second frame is passed, so the second frame stays open and
        // one frame is delivered.
        assembler.handlePacket("tv", chunks.get(0));
        assertEquals(1, frames.size());
        assertEquals(2000, frames.get(0).length);
        assertTrue(valid.get(0));
    }
}
