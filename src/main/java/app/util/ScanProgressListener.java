/*
 * Callback interface that reports scan progress as a total count.
 */
package app.util;

public interface ScanProgressListener {
		    void onProgress(int total);
}
