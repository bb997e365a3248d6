package com.zalletia.belnenex;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * MIME types by file extension; a name with no known extension gives "*&#47;*", never null.
 */
public class MimeTypes {
	private static final Map<String, String> TYPES = new HashMap<String, String>();

	static {
		// Pairs of extension and type, so the array must have an even length, or i + 1 runs past
		// its end. A repeated extension keeps the later type.
		String[] table = {
				"jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif",
				"bmp", "image/bmp", "webp", "image/webp",
				"mp3", "audio/mpeg", "wav", "audio/x-wav", "wma", "audio/x-ms-wma", "aac", "audio/aac",
				"m4a", "audio/mp4", "ogg", "audio/ogg", "flac", "audio/flac", "amr", "audio/amr",
				"ape", "audio/ape", "mid", "audio/midi",
				"mp4", "video/mp4", "3gp", "video/3gpp", "avi", "video/x-msvideo", "mkv", "video/x-matroska",
				"wmv", "video/x-ms-wmv", "flv", "video/x-flv", "mov", "video/quicktime", "rmvb", "video/vnd.rn-realvideo",
				"rm", "video/vnd.rn-realvideo", "ts", "video/mp2t", "m4v", "video/mp4", "mpg", "video/mpeg",
				"mpeg", "video/mpeg", "webm", "video/webm",
				"txt", "text/plain", "htm", "text/html", "html", "text/html", "xml", "text/xml",
				"pdf", "application/pdf", "doc", "application/msword", "docx", "application/msword",
				"xls", "application/vnd.ms-excel", "xlsx", "application/vnd.ms-excel",
				"ppt", "application/vnd.ms-powerpoint", "pptx", "application/vnd.ms-powerpoint",
				"zip", "application/zip", "rar", "application/x-rar-compressed",
				"apk", "application/vnd.android.package-archive" };
		for (int i = 0; i < table.length; i += 2) {
			TYPES.put(table[i], table[i + 1]);
		}
	}

	public static String getMimeType(String pathOrName) {
		int dot = pathOrName.lastIndexOf('.');
		if (dot < 0 || dot < pathOrName.lastIndexOf('/')) {
			return "*/*";
		}
		// Locale.US lowercases the same on every device: "IMG.JPG" gives "image/jpeg".
		String type = TYPES.get(pathOrName.substring(dot + 1).toLowerCase(Locale.US));
		return type == null ? "*/*" : type;
	}
}
