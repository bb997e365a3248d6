package com.zalletia.belnenex.tvremote;

import android.content.Context;
import android.os.Environment;

import com.zalletia.belnenex.ContextApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;

import app.util.Logger;

/**
 * The TV's app list: asked for with GETAPPINFOSEVNET on the control socket, checked, parsed and
 * kept in .esharecache (AppsInfoData, with the TV's address in AppsInfoIp).
 *
 * The reply, all ints big-endian: the reply's whole length, the number of apps, then for each app
 * its type (0: the user may uninstall it), and its package name, label (both UTF-8) and icon
 * (PNG), each as a length followed by that many bytes.
 */
public class AppRepository {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	public static class AppEntry {
		public String packageName;
		public String label;
		public byte[] icon;
		public int type;
	}

	public interface AppLoadListener {
		void onLoadFinished();
	}

	/** The apps; adapters keep this same list object. */
	public final ArrayList<AppEntry> apps = new ArrayList<AppEntry>();
	private AppLoadListener loadListener;
	private volatile boolean released;

	private static File cacheFile(String name) {
		return new File(Environment.getExternalStorageDirectory() + "/.esharecache", name);
	}

	/** The reply's whole length, from its first int; more than any array while that int hasn't come. */
	public static int readLength(byte[] buffer, int offset) {
		// Fewer than 4 bytes gives MAX_VALUE, so fetch keeps reading until the length int has
		// come.
		if (buffer.length < offset + 4) {
			return Integer.MAX_VALUE;
		}
		// ByteBuffer reads big-endian by default, matching the reply.
		return ByteBuffer.wrap(buffer, offset, 4).getInt();
	}

	/** A whole reply whose entries fill it exactly. */
	public boolean isValidSession(byte[] reply) {
		// 8 bytes are the length and the count. The stated length must equal the array's exactly.
		if (reply.length < 8 || readLength(reply, 0) != reply.length) {
			return false;
		}
		try {
			// A negative field length or one running past the end throws a RuntimeException, so
			// the reply is rejected.
			read(reply);
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}

	private static ArrayList<AppEntry> read(byte[] reply) {
		// Starts after the length int.
		ByteBuffer in = ByteBuffer.wrap(reply, 4, reply.length - 4);
		// A negative count reads no apps, and the leftover bytes then fail the check below.
		int count = in.getInt();
		ArrayList<AppEntry> entries = new ArrayList<AppEntry>();
		for (int i = 0; i < count; i++) {
			AppEntry entry = new AppEntry();
			entry.type = in.getInt();
			entry.packageName = new String(field(in), UTF8);
			entry.label = new String(field(in), UTF8);
			entry.icon = field(in);
			entries.add(entry);
		}
		// Leftover bytes mean the count or a length is off.
		if (in.hasRemaining()) {
			throw new IllegalArgumentException("trailing bytes");
		}
		return entries;
	}

	private static byte[] field(ByteBuffer in) {
		byte[] bytes = new byte[in.getInt()];
		in.get(bytes);
		return bytes;
	}

	public void parseApps(byte[] reply) {
		// Parsed before taking the lock, so a bad reply throws with the list untouched. Code that
		// locks apps sees either the whole old list or the whole new one.
		ArrayList<AppEntry> entries = read(reply);
		synchronized (apps) {
			apps.clear();
			apps.addAll(entries);
		}
	}

	/** Keeps the reply as the current list, in memory and in the cache. */
	public void saveSession(byte[] reply) {
		// A reply that fails to parse throws here, before anything is written to the cache.
		parseApps(reply);
		write(cacheFile("AppsInfoData"), reply);
	}

	public byte[] loadSessionKey() {
		return readFile(cacheFile("AppsInfoData"));
	}

	public void saveHostAddress(byte[] address) {
		write(cacheFile("AppsInfoIp"), address);
	}

	public byte[] loadServerIp() {
		return readFile(cacheFile("AppsInfoIp"));
	}

	private static void write(File file, byte[] data) {
		try {
			// Creates .esharecache on first use.
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			out.write(data);
			out.close();
		} catch (IOException e) {
			Logger.info("AppRepository, not cached: " + e);
		}
	}

	private static byte[] readFile(File file) {
		if (!file.isFile()) {
			return null;
		}
		try {
			InputStream in = new FileInputStream(file);
			try {
				return readAll(in, (int) file.length());
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/** Reads until length bytes came or the stream ended. */
	private static byte[] readAll(InputStream in, int length) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		// Stops at length bytes or at the stream's end, so a shorter file gives fewer bytes.
		while (out.size() < length && (n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	public void setLoadListener(AppLoadListener listener) {
		loadListener = listener;
	}

	/**
	 * Fills the list off the UI thread: from the cache when asked and it is the connected TV's,
	 * else from the TV. The listener hears when it is done, whether or not the list came.
	 */
	public void load(final Context context, final boolean useCache) {
		// A new load makes the listener heard again after release().
		released = false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				Socket socket = ((ContextApp) context.getApplicationContext()).getControlSocket();
				try {
					// Without a socket nothing loads, but the listener is still told.
					if (!(useCache && loadCached(socket)) && socket != null) {
						fetch(socket);
					}
				} catch (Exception e) {
					Logger.info("AppRepository, no app list: " + e);
				}
				// Read once, since release() may null it from another thread.
				AppLoadListener listener = loadListener;
				// The listener runs on this worker thread, not the UI thread.
				if (!released && listener != null) {
					listener.onLoadFinished();
				}
			}
		}, "app-list").start();
	}

	private boolean loadCached(Socket socket) {
		byte[] host = loadServerIp();
		byte[] reply = loadSessionKey();
		if (socket == null || host == null || reply == null || !isValidSession(reply)
				|| !socket.getInetAddress().getHostAddress().equals(new String(host, UTF8))) {
			return false;
		}
		// Fills the list and writes the same bytes back.
		saveSession(reply);
		return true;
	}

	private void fetch(Socket socket) throws IOException {
		// Holds the socket's lock for the whole exchange. Other code that locks the socket waits
		// rather than taking part of this reply.
		synchronized (socket) {
			// Whatever the TV sent before is not part of the reply.
			InputStream in = socket.getInputStream();
			// The drain ends at the first 200 ms without data, when the read times out.
			socket.setSoTimeout(200);
			try {
				while (in.read(new byte[1024]) > 0) {
					// drained
				}
			} catch (IOException e) {
				// nothing more pending
			}
			socket.setSoTimeout(3000);
			socket.getOutputStream().write("GETAPPINFOSEVNET\r\n1\r\n\r\n".getBytes(UTF8));
			socket.getOutputStream().flush();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[4096];
				int n;
				// Reads until the reply reaches the length its first int states. Bytes past that
				// stay in the reply, which then fails the length check.
				while (reply.size() < readLength(reply.toByteArray(), 0) && (n = in.read(buffer)) > 0) {
					reply.write(buffer, 0, n);
				}
			} finally {
				// The socket is left at 500 ms whatever timeout it had before.
				socket.setSoTimeout(500);
			}
			// An invalid reply leaves both the list and the cache as they were.
			if (isValidSession(reply.toByteArray())) {
				saveSession(reply.toByteArray());
				// The address is saved after the data.
				saveHostAddress(socket.getInetAddress().getHostAddress().getBytes(UTF8));
			}
		}
	}

	/** Drops the list and its cache, so the next load asks the TV. */
	public void clear() {
		synchronized (apps) {
			apps.clear();
		}
		cacheFile("AppsInfoData").delete();
		cacheFile("AppsInfoIp").delete();
	}

	/** The screen is gone: a load still running tells nobody. */
	public void release() {
		// Volatile, so the worker thread sees it without a lock.
		released = true;
		loadListener = null;
	}
}
