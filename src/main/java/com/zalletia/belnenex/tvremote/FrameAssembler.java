package com.zalletia.belnenex.tvremote;

import java.io.ByteArrayOutputStream;

/**
 * Assembles incoming frame packets into frame buffers, ultimately returning them to
 * registered frame listeners.
 * 
 */
public class FrameAssembler
{
	/**
	 * Listener for completed, assembled frames.
	 */
	public interface FrameListener
	{
		/**
		 * Callback for frames.
		 * 
		 * @param streamId the id of this stream
		 * @param frameBuffer the assembled frame
		 * @param inSync whether or not this frame is synchronized
		 * @param from the sender of the packet
		 */
		public void onFrame(int streamId, ByteArrayOutputStream frameBuffer, boolean inSync, String from);
	}

	/** Buffer for the frame being assembled, shared by all instances. */
	private static final ByteArrayOutputStream buffer = new ByteArrayOutputStream(500 * 1024);

	/** The sequence number of the current frame. */
	private int sequence;
	/** The total length of the current frame. */
	private int totalLength;
	/** The ID of the current stream. */
	private int streamId;
	/** The current frame listener. */
	private FrameListener listener;

	/** Whether or not the current frame being assembled is synchronized. */
	private boolean inSync = true;

	/**
	 * Reads a 32-bit integer out of the data.
	 * 
	 * @param data the data
	 * @param offset the offset
	 * @return the integer
	 */
	public static int readInt(final byte[] data, final int offset)
	{
		// Big-endian: bytes 00 00 01 02 at offset give 258. The shift pair keeps the sign bits of
		// data[offset + 1] from reaching the top byte.
		return (data[offset + 3] & 0xff) | (data[offset + 2] << 8 & 0xff00) | (data[offset + 1] << 24 >>> 8) | (data[offset] << 24);
	}

	/**
	 * Reads a 64-bit integer out of the data.
	 * 
	 * @param data the data
	 * @param offset the offset
	 * @return the long integer
	 */
	public static long readLong(final byte[] data, final int offset)
	{
		long value = 0;
		for (int i = offset; i < offset + 8; i++) {
			// Big-endian, most significant byte first; masking with 0xff stops negative bytes from
			// sign-extending into the upper bits.
			value = (value << 8) ^ (data[i] & 0xff);
		}
		return value;
	}

	public void setListener(FrameListener listener)
	{
		this.listener = listener;
	}

	public void handlePacket(String from, byte[] data)
	{
		boolean frameValid = false;

		// 44 is the fixed header size; shorter packets cannot even hold the header and are
		// dropped.
		if (data == null || data.length < 44) {
			return;
		}

		int flag = readInt(data, 0);

		readInt(data, 4);

		readLong(data, 8);

		// Expected size of the whole frame
		int totalSize = readInt(data, 16);

		// Sequence number of this packet
		int sequence = readInt(data, 20);

		// Sequence number of the frame's last packet
		int lastSequence = readInt(data, 24);

		readLong(data, 28);

		// Number of payload bytes following the 44-byte header
		int size = readInt(data, 36);

		// Rejects a declared payload longer than what follows the header, so the buffer.write
		// calls below never read past the array.
		if (size < 0 || size > data.length - 44) {
			return;
		}

		int streamId = readInt(data, 40);

		// Only packets with flag 1 are assembled; all others are ignored without changing state.
		if (flag == 1) {
			// The last packet is recognised when its own sequence equals the frame's last sequence
			// and it follows the packet before it, or is the only packet of its frame.
			if (lastSequence == sequence && (sequence == 0 || sequence == this.sequence + 1)) {
				// Last packet of the frame: append it, deliver the frame and start over
				if (sequence == 0) {
					// A one-packet frame drops whatever an unfinished frame left behind.
					buffer.reset();
					inSync = true;
				}
				this.sequence = 0;
				buffer.write(data, 44, size);
				// A frame counts as valid only if no packet arrived out of order and the assembled
				// size matches the header's total size.
				if (inSync && totalSize == buffer.size()) {
					frameValid = true;
				}
				if (listener != null) {
					listener.onFrame(this.streamId, buffer, frameValid, from);
				}
				inSync = true;
				// The listener receives the shared buffer itself, which is cleared right after the
				// callback, so it must copy what it needs before returning.
				buffer.reset();
			} else if(!(sequence == 0 && this.sequence == 0)) {
				if (sequence > 0 && sequence == this.sequence + 1) {
					// If sequential, just append to the buffer
					this.sequence = sequence;
					buffer.write(data, 44, size);
				} else if (sequence == 0 && this.sequence > 0) {
					// A new frame begins: deliver the previous one first
					this.sequence = sequence;
					// As for a last packet, the previous frame is valid only if no packet arrived out
					// of order and its size matches the total size.
					if (inSync && totalLength == buffer.size()) {
						frameValid = true;
					}
					if (listener != null) {
						listener.onFrame(this.streamId, buffer, frameValid, from);
					}
					inSync = true;
					buffer.reset();
					buffer.write(data, 44, size);
				} else {
					// Packet out of order: mark the current frame as out of sync
				this.sequence = sequence;
				// The buffer keeps the bytes received so far but the frame will be reported as not
				// valid.
				inSync = false;
				}
			} else {
				buffer.write(data, 44, size);
			}

			// The total size and stream id of the latest packet are kept for the next delivery of
			// a frame that ends by a new sequence 0.
			totalLength = totalSize;
			this.streamId = streamId;
		}
	}
}
