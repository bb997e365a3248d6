/*
 * Splits a command byte array into chunks of at most 1400 bytes. Each chunk is a 44-byte
 * big-endian header followed by its payload, written into the single caller-supplied packet buffer
 * and handed to the listener. The same buffer is reused for every chunk, so a listener must
 * consume or copy it before returning.
 */
package app.util;

import java.io.ByteArrayOutputStream;

/*
   将数据包组装成chunk，并分片发送出去
 */
public class PacketWriter {
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private boolean enabled = true;
    private ChunkListener listener;

    /**
     * Big-endian: 0x01020304 is written as bytes 01 02 03 04 at offset..offset+3.
     */
    public static void writeInt(byte[] packet, int offset, int value){
        packet[offset++] = (byte) ((value >> 24) & 0xFF);
        packet[offset++] = (byte) ((value >> 16) & 0xFF);
        packet[offset++] = (byte) ((value >> 8) & 0xFF);
        packet[offset++] = (byte) (value & 0xFF);
    }

    /**
     * Big-endian 8-byte form of writeInt.
     */
    public static void writeLong(byte[] packet, int offset, long value){
        packet[offset++] = (byte) ((value >> 56) & 0xFF);
        packet[offset++] = (byte) ((value >> 48) & 0xFF);
        packet[offset++] = (byte) ((value >> 40) & 0xFF);
        packet[offset++] = (byte) ((value >> 32) & 0xFF);
        packet[offset++] = (byte) ((value >> 24) & 0xFF);
        packet[offset++] = (byte) ((value >> 16) & 0xFF);
        packet[offset++] = (byte) ((value >> 8) & 0xFF);
        packet[offset++] = (byte) (value & 0xFF);
    }

    /**
     * Header offsets: 0 constant 1, 4 seq, 8 timestamp, 16 total command length, 20 chunk index,
     * 24 last chunk index, 28 id, 36 payload length, 40 capacity. packet needs at least 44 plus
     * the payload bytes.
     */
    public void sendChunks(int seq, long id, long timestamp, int capacity, byte[] packet, byte[] command){
        int packetLen = 44;
        int len = command.length, blockSize = 1400;
        // t is the index of the last chunk. Example: length 3000 gives n=2, r=200, t=2 (two full
        // chunks then one of 200); length 2800 gives n=2, r=0, t=1.
        int n = len / blockSize,r = command.length % blockSize;
        int t = r > 0?n:n-1;
        for (int i=0;i<n;i++){
            writeInt(packet, 0, 1);
            writeInt(packet, 4, seq);
            writeLong(packet, 8, timestamp);
            writeInt(packet, 16, len);
            writeInt(packet, 20, i);
            writeInt(packet, 24, t);
            writeLong(packet, 28, id);
            writeInt(packet, 36, blockSize);
            writeInt(packet, 40, capacity);
            System.arraycopy(command, i * blockSize, packet, packetLen, blockSize);

            if(listener != null)
                listener.onChunk(packet);
        }

        // The remainder chunk carries index n; an empty command sends no chunk at all.
        if (r>0){
            writeInt(packet, 0, 1);
            writeInt(packet, 4, seq);
            writeLong(packet, 8, timestamp);
            writeInt(packet, 16, len);
            writeInt(packet, 20, n);
            writeInt(packet, 24, t);
            writeLong(packet, 28, id);
            writeInt(packet, 36, r);
            writeInt(packet, 40, capacity);
            System.arraycopy(command, n * blockSize, packet, packetLen, r);

            if(listener != null)
                listener.onChunk(packet);
        }
    }

    public void setListener(ChunkListener listener) {
        this.listener = listener;
    }

    public interface ChunkListener{
        void onChunk(byte[] packet);
    }

}
