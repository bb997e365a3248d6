package com.zalletia.belnenex;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Percent-encodes a file path for a URL: each segment is UTF-8 encoded, spaces become %20 and
 * the '/' separators stay.
 */
public class UrlEncoder {

	public static String encode(String path) {
		try {
			// URLEncoder turns spaces into '+'. A '+' in the path is already %2B, so only spaces
			// become %20: "/a b/c+d" gives "/a%20b/c%2Bd".
			return URLEncoder.encode(path, "UTF-8").replace("+", "%20").replace("%2F", "/");
		} catch (UnsupportedEncodingException e) {
			return path;
		}
	}
}
