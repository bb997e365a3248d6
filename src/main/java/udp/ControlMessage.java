package udp;

import android.hardware.SensorEvent;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * A control message between the phone and the TV on UDP 12305: a 20-byte big-endian header of
 * five ints (code, 0, 0, content length, 0) and the content as UTF-8 text. Codes: 257 a sensor
 * reading ("type,x,y,z,timestamp"), 258/259 accelerometer on/off, 260/261 gyroscope on/off;
 * from the TV, 1536 asks the phone to open its keyboard and any other code closes it.
 */
public class ControlMessage extends BaseSocketMessage {
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final int HEADER = 20;

	private final int code;
	/**
	 * Empty until set, so a message with no content is just the 20-byte header.
	 */
	private String content = "";

	public ControlMessage(int code) {
		this.code = code;
	}

	/** Reads a received datagram; one shorter than the header has code -1 and no content. */
	public ControlMessage(ReceivedDatagram message) {
		byte[] data = message.getData();
		if (data.length < HEADER) {
			code = -1;
			return;
		}
		ByteBuffer header = ByteBuffer.wrap(data);
		code = header.getInt(0);
		// The length field counts only as far as the bytes go: a 30-byte datagram claiming 100
		// gives 10 bytes of content, and a negative claim gives none.
		int length = Math.max(0, Math.min(header.getInt(12), data.length - HEADER));
		content = new String(data, HEADER, length, UTF8);
	}

	public int getCode() {
		return code;
	}

	public String getContent() {
		return content;
	}

	public void setSensorEvent(SensorEvent event) {
		StringBuilder text = new StringBuilder().append(event.sensor.getType());
		// At most three values; a sensor with fewer sends what it has.
		for (int i = 0; i < 3 && i < event.values.length; i++) {
			text.append(',').append(event.values[i]);
		}
		content = text.append(',').append(event.timestamp).toString();
	}

	@Override
	protected byte[] toBytes() {
		byte[] payload = content.getBytes(UTF8);
		// For code 258 with no content this is 20 bytes, the fourth int 0.
		return ByteBuffer.allocate(HEADER + payload.length).putInt(code).putInt(0).putInt(0)
				.putInt(payload.length).putInt(0).put(payload).array();
	}
}
