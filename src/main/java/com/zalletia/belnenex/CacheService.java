package com.zalletia.belnenex;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;

/**
 * Caches the pictures of a folder (extra "dir") for the TV: action CACHE_1920X1080 writes the
 * 1080p copies, CACHE_480X320 the 720p copies that ImageControl sends.
 */
public class CacheService extends IntentService {
	public static final String ACTION_CACHE_1080P = "com.zalletia.belnenex.intent.CACHE_1920X1080";
	public static final String ACTION_CACHE_720P = "com.zalletia.belnenex.intent.CACHE_480X320";

	public CacheService() {
		super("CacheService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A missing intent or "dir" extra, or a path that can't be listed, ends the work with
		// nothing cached.
		String dir = intent == null ? null : intent.getStringExtra("dir");
		File[] files = dir == null ? null : new File(dir).listFiles();
		if (files == null) {
			return;
		}
		BitmapCache cache = BitmapCache.getInstance();
		for (File file : files) {
			if (!file.isFile() || !MimeTypes.getMimeType(file.getName()).startsWith("image/")) {
				continue;
			}
			// Any action but the 1080p one, even none, caches the 720p copies.
			if (ACTION_CACHE_1080P.equals(intent.getAction())) {
				cache.cacheImage1080p(file);
			} else {
				cache.cacheImage720p(file);
			}
		}
	}
}
