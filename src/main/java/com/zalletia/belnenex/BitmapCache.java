/*
 * Decodes image files at reduced size and writes scaled JPEG copies into per-resolution folders
 * under the external storage root. Each cache method builds a flat cache file name from the source
 * path and returns early if that file exists. Otherwise it decodes through decodeSampledBitmap
 * toward a target size, compresses through save, and recycles the decoded bitmap whatever happens.
 * decodeThumbnail decodes toward a fixed 480x320 bound and hands the bitmap to the caller.
 * getInstance hands out one shared instance.
 */
package com.zalletia.belnenex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import app.util.Logger;

public class BitmapCache {

	private static BitmapCache instance;

	/**
	 * Read once at class load. Every cache folder is built under it, and it is the prefix cut from
	 * source paths when forming cache names.
	 */
	private static String cacheRoot = Environment.getExternalStorageDirectory().getAbsolutePath() ;

	private BitmapCache() {

	}

	public static BitmapCache getInstance() {
		if (instance == null) {
			instance = new BitmapCache();
		}
		return instance;
	}

	/**
	 * 
	 * @param pathName
	 *            文件路径
	 * @param screenWidth
	 *            预设屏幕宽度
	 * @param screenHeight
	 *            预设屏幕高度
	 */
	public Bitmap decodeSampledBitmap(String pathName, int screenWidth,
			int screenHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inSampleSize = 1;
		// With inJustDecodeBounds set, this pass only fills outWidth and outHeight in options and
		// decodes no pixels.
		Bitmap bitmap = BitmapFactory.decodeFile(pathName, options);
		int outHeight = options.outHeight;
		int outWidth = options.outWidth;
		// 计算真实缩放比例
		int heightScale = (int) Math.ceil(outHeight / (double) screenHeight);
		int widthScale = (int) Math.ceil(outWidth / (double) screenWidth);
		int scale = 1;
		if (heightScale > 1 || widthScale > 1) {
			scale = heightScale > widthScale ? heightScale : widthScale;
		}
		// 只有大于640KB的文件才按比例重新解码
		long length = new File(pathName).length();
		if (length > 640 * 1024) {
			options.inSampleSize = scale;
			options.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeFile(pathName, options);
		}
		return bitmap;
	}

	/**
	 * Targets 480x320. For example, a 2000x1500 image gives scales of 5 and 5, so inSampleSize is
	 * 5.
	 */
	public Bitmap decodeThumbnail(String pathName) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inSampleSize = 1;
		Bitmap bitmap = BitmapFactory.decodeFile(pathName, options);
		int outHeight = options.outHeight;
		int outWidth = options.outWidth;
		// 计算真实缩放比例
		int heightScale = (int) Math.ceil(outHeight / 320.0);
		int widthScale = (int) Math.ceil(outWidth / 480.0);
		int scale = 1;
		if (heightScale > 1 || widthScale > 1) {
			scale = heightScale > widthScale ? heightScale : widthScale;
		}
			options.inSampleSize = scale;
			options.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeFile(pathName, options);
		return bitmap;
	}
	
	
	/**
	 * Compresses at quality 85 into the given file. The stream is closed in finally even if
	 * compress or flush throws, and the IOException still reaches the caller.
	 */
	private static void save(Bitmap bitmap, Bitmap.CompressFormat format, File cache) throws IOException {
		FileOutputStream fos = new FileOutputStream(cache);
		try {
			bitmap.compress(format, 85, fos);
			fos.flush();
		} finally {
			fos.close();
		}
	}

	/**
	 * 保存缩略图
	 * @param sourceFile
	 */
	public void cacheImage1080p(File sourceFile){

		File dir = new File(cacheRoot + "/.esharecache/1080p/") ;
		if(!dir.exists())
			dir.mkdirs();

		// The path below the storage root, with slashes turned into '$', is a flat file name (the one
		// ImageControl looks for). If this file already exists, caching is skipped.
		File cache = new File(cacheRoot + "/.esharecache/1080p/" + sourceFile.getAbsolutePath().replace(cacheRoot, "").replace("/", "$"));
		if(cache.exists())
			return;

		int width = 1920 ;
		int height = 1080 ;

		Bitmap original = decodeSampledBitmap(sourceFile.getAbsolutePath(), width, height); 

		// Only names ending in jpg, jpeg or png get a format. For any other name, format stays
		// null, nothing is written, and the bitmap is still recycled in finally.
		String name = sourceFile.getName().toLowerCase() ;
		
		try {
			Bitmap.CompressFormat format = null;
			if (name.endsWith("jpg") || name.endsWith("jpeg")) {
				format = Bitmap.CompressFormat.JPEG;
			} else if (name.endsWith("png")) {
				format = Bitmap.CompressFormat.JPEG;
			}

			// original is null when decoding gave no bitmap. In that case no cache file is
			// created, so the next call for the same source tries again.
			if (original != null && format != null) {
				save(original, format, cache);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// 回收
			if ((original != null) && !original.isRecycled()) {
				original.recycle();
			}
		}
	}
	
	/**
	 * 保存缩略图
	 * @param sourceFile
	 */
	public void cacheImage720p(File sourceFile){

		File dir = new File(cacheRoot + "/.esharecache/720p/") ;
		if(!dir.exists())
			dir.mkdirs();

		// Uses the same naming as the 1080p cache. With a root of /storage/x, the source
		// /storage/x/DCIM/a.jpg becomes the file $DCIM$a.jpg in the 720p folder.
		File cache = new File(cacheRoot + "/.esharecache/720p/" + sourceFile.getAbsolutePath().replace(cacheRoot, "").replace("/", "$"));
		if(cache.exists())
			return;

		int width = 1280 ;
		int height = 720 ;

		Bitmap original = decodeSampledBitmap(sourceFile.getAbsolutePath(), width, height); 

		String name = sourceFile.getName().toLowerCase(Locale.ENGLISH) ;
		
		try {
			Bitmap.CompressFormat format = null;
			// Unlike the 1080p path, every source is saved as JPEG whatever its extension.
			format = Bitmap.CompressFormat.JPEG;
			if (original != null && format != null) {
				save(original, format, cache);
			}
			Logger.log("compress finish--------");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// 回收
			if ((original != null) && !original.isRecycled()) {
				original.recycle();
			}
		}
	}
}
