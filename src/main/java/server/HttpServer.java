package server;

import android.content.Context;
import android.text.TextUtils;

import com.zalletia.belnenex.MimeTypes;
import com.zalletia.belnenex.UrlEncoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import app.util.Logger;
import fi.iki.elonen.NanoHTTPD;

/**
 * The phone's HTTP server: the TV fetches the files the phone shares by their absolute path, with
 * byte ranges so a player can seek; a browser gets a folder's listing with an upload form, and a
 * POST stores the uploaded file in that folder.
 */
public class HttpServer {
	private static final int DEFAULT_PORT = 8888;

	private Server server;

	/** The server needs nothing of the context; the service that owns it may not be attached yet. */
	public HttpServer(Context context) {
	}

	public synchronized boolean isRunning() {
		return server != null && server.isAlive();
	}

	public synchronized int getPort() {
		return server == null ? 0 : server.getListeningPort();
	}

	/** Serves the files under root, on port 8888 if it is free, else on any free port. */
	public synchronized void start(File root) {
		// A running server is stopped first, which frees its port for the first try.
		stop();
		// Port 0 lets the system pick any free port; getPort then reports the one chosen.
		for (int port : new int[] { DEFAULT_PORT, 0 }) {
			Server candidate = new Server(root, port);
			try {
				// The true makes the server's threads daemons, so they don't keep the process
				// alive.
				candidate.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
				server = candidate;
				Logger.info("HttpServer, serving " + root + " on port " + getPort());
				return;
			} catch (IOException e) {
				// When both tries fail, server stays null: isRunning is false and getPort returns
				// 0.
				Logger.info("HttpServer, port " + port + " not free: " + e.getMessage());
			}
		}
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	private static class Server extends NanoHTTPD {
		private final File root;

		Server(File root, int port) {
			super(port);
			this.root = root;
		}

		@Override
		public Response serve(IHTTPSession session) {
			// The request path is resolved under root.
			File file = new File(root, session.getUri());
			try {
				// Every POST is treated as an upload, whatever the path.
				if (session.getMethod() == Method.POST) {
					return upload(session, file);
				}
				if (file.isDirectory()) {
					return newFixedLengthResponse(listing(session.getUri(), file, null));
				}
				if (file.isFile()) {
					return sendFile(file, session.getHeaders().get("range"));
				}
			} catch (Exception e) {
				// Any failure becomes a 500 whose body is the exception's text.
				Logger.info("HttpServer, " + session.getUri() + ": " + e);
				return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, String.valueOf(e));
			}
			// The path is neither a folder nor a file.
			return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
		}

		/** The whole file, or the part a "bytes=first-last" range asks for. */
		private Response sendFile(File file, String range) throws IOException {
			long length = file.length();
			String mime = MimeTypes.getMimeType(file.getName());
			// A type that MimeTypes does not know is sent as a plain byte stream.
			if (mime.equals("*/*")) {
				mime = "application/octet-stream";
			}
			InputStream in = new FileInputStream(file);
			// With no range, or one not in bytes, the whole file goes out with 200. Accept-Ranges
			// tells the player it may ask for parts.
			if (range == null || !range.startsWith("bytes=")) {
				Response response = newFixedLengthResponse(Response.Status.OK, mime, in, length);
				response.addHeader("Accept-Ranges", "bytes");
				return response;
			}
			// A limit of -1 keeps empty parts, so "bytes=500-" splits into "500" and "".
			String[] bounds = range.substring("bytes=".length()).split("-", -1);
			long first;
			long last;
			try {
				// The suffix form counts from the end. "bytes=-500" of a 2000-byte file gives
				// 1500-1999, and a suffix longer than the file starts at 0.
				if (bounds[0].isEmpty()) {
					first = Math.max(0, length - Long.parseLong(bounds[1].trim()));
					last = length - 1;
				} else {
					first = Long.parseLong(bounds[0].trim());
					// An open end, or an end past the file, stops at the last byte. "bytes=100-"
					// of 2000 bytes gives 100-1999.
					last = bounds.length < 2 || bounds[1].trim().isEmpty() ? length - 1
							: Math.min(length - 1, Long.parseLong(bounds[1].trim()));
				}
			} catch (NumberFormatException e) {
				// A bound that is not a number forces the 416 below, as with "bytes=-" or a list
				// such as "bytes=0-1,5-6".
				first = length;
				last = -1;
			}
			// A start at or past the end, or an end before the start, gets 416 with the total
			// length. An example is "bytes=3000-" of a 2000-byte file; any range of an empty file
			// also gets 416.
			if (first >= length || last < first) {
				in.close();
				Response response = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
				response.addHeader("Content-Range", "bytes */" + length);
				return response;
			}
			long skipped = 0;
			// skip may skip fewer bytes than asked, so it is called until the start is reached.
			while (skipped < first) {
				skipped += in.skip(first - skipped);
			}
			// The count includes both ends: 100-199 is 100 bytes.
			Response response = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mime, in, last - first + 1);
			response.addHeader("Accept-Ranges", "bytes");
			response.addHeader("Content-Range", "bytes " + first + "-" + last + "/" + length);
			return response;
		}

		/** A browser's upload (multipart field "file") lands in the folder that the page showed. */
		private Response upload(IHTTPSession session, File folder) throws Exception {
			Map<String, String> files = new HashMap<String, String>();
			// parseBody saves the uploaded file to a temp file and maps the field name to that
			// file's path. The name the browser sent comes back as a parameter under the same
			// field name.
			session.parseBody(files);
			String temp = files.get("file");
			String name = session.getParms().get("file");
			if (!folder.isDirectory() || temp == null || TextUtils.isEmpty(name)) {
				return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "No file");
			}
			// Only the last path part of the sent name is kept, and a file already there under
			// that name is replaced.
			File target = new File(folder, new File(name).getName());
			InputStream in = new FileInputStream(temp);
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buffer = new byte[16384];
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
			} finally {
				in.close();
				out.close();
			}
			Logger.info("HttpServer, uploaded " + target);
			return newFixedLengthResponse(listing(session.getUri(), folder, target.getName()));
		}

		private static String listing(String uri, File folder, String uploaded) {
			// The base always ends in "/", so names join onto it directly.
			String base = uri.endsWith("/") ? uri : uri + "/";
			StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>")
					.append(escape(base)).append("</title></head><body><h3>").append(escape(base)).append("</h3>");
			if (uploaded != null) {
				html.append("<p>Uploaded ").append(escape(uploaded)).append("</p>");
			}
			html.append("<form method=\"post\" enctype=\"multipart/form-data\" action=\"")
					.append(UrlEncoder.encode(base)).append("\"><input type=\"file\" name=\"file\">")
					.append("<input type=\"submit\" value=\"Upload\"></form><ul>");
			// The top folder has no parent link.
			if (!base.equals("/")) {
				html.append("<li><a href=\"..\">..</a></li>");
			}
			// list returns null for a folder that can't be read, and the page then lists nothing.
			String[] names = folder.list();
			if (names != null) {
				Arrays.sort(names);
				for (String name : names) {
					// Folder links end in "/", so the ".." link on the opened folder's page leads
					// back here.
					String suffix = new File(folder, name).isDirectory() ? "/" : "";
					html.append("<li><a href=\"").append(UrlEncoder.encode(base + name)).append(suffix).append("\">")
							.append(escape(name)).append(suffix).append("</a></li>");
				}
			}
			return html.append("</ul></body></html>").toString();
		}

		/**
		 * The ampersand is replaced first, so the entities added after it are not escaped twice.
		 */
		private static String escape(String text) {
			return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
		}
	}
}
