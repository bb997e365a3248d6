/*
 * Loads thumbnails into ImageViews asynchronously. loadImage tags the view with its Uri, shows a
 * cached bitmap at once, and otherwise shows the displayer's empty state and submits an ImageTask
 * to a five-thread pool. The task decodes either a video micro thumbnail or a downsampled RGB_565
 * image, stores it in a byte-sized LRU cache and posts itself to ResultHandler. That handler
 * displays the bitmap only if the view still exists and still carries the same Uri tag, which
 * keeps a reused view from showing a stale image.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.belnenex.benq.remote.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步加载图片
 */
public class ImageLoader {


    /**
     * Cache budget in bytes, chosen once in the static block.
     */
    private static final int cacheSize;
    private static ImageLoader instance;
    private final ExecutorService executor;
    private final Handler resultHandler;
    private final BitmapCache bitmapCache;
    private static  long maxMemoryBudget;

    static {
        // Example: a 64 MB heap limit gives a 12 MB cache, a 24 MB limit gives 8 MB, and a 16 MB
        // limit gives 4 MB.
        final int M = 1024 * 1024;

        long maxMem = Runtime.getRuntime().maxMemory();
        if (maxMem >= 32 * M) {
            maxMemoryBudget = 24 * M;
            cacheSize = 12 * M;
        } else if (maxMem >= 24 * M) {
            maxMemoryBudget = 16 * M;
            cacheSize = 8 * M;
        } else {
            maxMemoryBudget = 8 * M;
            cacheSize = 4 * M;
        }

    }

    private ImageLoader(final int maxKeepCount) {

        // At most five decodes run at once; further tasks queue.
        executor = Executors.newFixedThreadPool(5);
        resultHandler = new ResultHandler();
        bitmapCache = new BitmapCache(ImageLoader.cacheSize);
    }

    public static ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader(5);
        }
        return instance;
    }

    /**
     * The tag is set before the null check, so passing a null or empty Uri still retags the view
     * and makes any pending task for it drop its result.
     */
    public void loadImage(ImageView imageView, Uri imageUri, ImageDisplayer displayer, boolean isVideo) {
        imageView.setTag(imageUri);
        if (imageUri == null || imageUri.equals(Uri.EMPTY))
            return;

        Bitmap bitmap = bitmapCache.get(imageUri);

        // A cache hit is shown synchronously with isFromCache true, so the default displayer skips
        // its fade.
        if (bitmap != null) {
            displayer.display(imageView, bitmap, true);
        } else {

            // On a miss the displayer is first called with a null bitmap, giving it a chance to
            // clear or show a placeholder.
            displayer.display(imageView, null, false);
            ImageTask imageTask = new ImageTask(imageView, imageUri, displayer, isVideo);
            executor.submit(imageTask);
        }
    }

    public interface ImageDisplayer {
        void display(ImageView imageView, Bitmap bitmap, boolean isFromCache);
    }

    /**
     * A null bitmap shows the image_thumb drawable instead.
     */
    public static final ImageDisplayer placeholderDisplayer = new ImageDisplayer() {
        @Override
        public void display(ImageView imageView, Bitmap bitmap, boolean isFromCache) {
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                imageView.setImageResource(R.drawable.image_thumb);
            }
        }
    };

    public static final ImageDisplayer fadeInDisplayer = new DefaultImageDisplayer();

    /**
     * Only freshly decoded bitmaps fade in; a null bitmap clears the view and also fades.
     */
    public static class DefaultImageDisplayer implements ImageDisplayer {
        @Override
        public void display(ImageView imageView, Bitmap bitmap, boolean isFromCache) {
            imageView.setImageBitmap(bitmap);
            if (!isFromCache) {
                fadeInView(imageView);
            }
        }

        /**
         * Runs a 600 ms alpha animation from fromAlpha to toAlpha and sets the given visibility.
         */
        public void fadeIn(View targetView, int visibility, float fromAlpha, float toAlpha) {
            AlphaAnimation alphaAnimation = new AlphaAnimation(fromAlpha,
                    toAlpha);
            alphaAnimation.setDuration(600);
            targetView.startAnimation(alphaAnimation);
            targetView.setVisibility(visibility);
        }

        public void fadeInView(View targetView) {
            fadeIn(targetView, ImageView.VISIBLE, 0.0F, 1.0F);
        }
    }

    public interface ImagePlaceholder {
    }

    /**
     * Holds the view weakly so that queued tasks do not keep views alive.
     */
    private class ImageTask implements Runnable {
        public ImageTask(ImageView imageView, Uri imageUri, ImageDisplayer displayer, boolean isVideo) {
            this.imageUri = imageUri;
            this.displayer = displayer;
            this.fromVideo = isVideo;
            this.imageView = new WeakReference<ImageView>(imageView);
        }

        Uri imageUri;
        ImageDisplayer displayer = placeholderDisplayer;
        WeakReference<ImageView> imageView;
        /**
         * Written on a pool thread and read by ResultHandler after the message is delivered.
         */
        Bitmap bitmap;
        boolean fromVideo = false;

        public ImageView getView() {
            return imageView.get();
        }

        @Override
        public void run() {

            // If the view has been collected, the task exits without decoding.
            ImageView imageView = this.imageView.get();
            if (imageView == null) {
                return;
            }

            File file = new File(imageUri.getPath());
            Object viewTag = imageView.getTag();
            // Checking the tag before decoding skips the work when the view has since been bound
            // to another Uri.
            if (!imageUri.equals(viewTag)) {
                Log.d("ImageLoader", "return");
                return;
            }

            if (fromVideo) {
                bitmap = ThumbnailUtils.createVideoThumbnail(imageUri.getPath(),
                        MediaStore.Video.Thumbnails.MICRO_KIND);
                if (bitmap != null) {
                    bitmapCache.put(imageUri, bitmap);
                }
            } else {
                // Two-pass decode: the first pass with inJustDecodeBounds reads only the
                // dimensions, used to choose the sample size.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imageUri.getPath(), options);
                int inSampleSize = 1;
                // The pixel count is width times height. Each halving of the scale quarters it,
                // e.g. 2000x2000 gives 4,000,000, reduced to 1,000,000 and then 250,000, so
                // inSampleSize becomes 4.
                int size = options.outWidth * options.outHeight;
                // Halves each side until the pixel count is at most 921,600.
                while (size > 960 * 960) {
                    inSampleSize *= 2;
                    size = size / 4;
                }
                options.inJustDecodeBounds = false;
                options.inSampleSize = inSampleSize;
                // RGB_565 stores 2 bytes per pixel, half of ARGB_8888.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                // A failed decode is not cached, but the task is still posted; the handler ignores
                // a null bitmap.
                if (bitmap != null) {
                    bitmapCache.put(imageUri, bitmap);
                }
            }

            resultHandler.sendMessage(resultHandler.obtainMessage(0, this));
        }
    }

    /**
     * Runs on the looper of the thread that created the ImageLoader.
     */
    private class ResultHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            ImageTask imageTask = (ImageTask) msg.obj;
            Bitmap bitmap = imageTask.bitmap;
            ImageView imageView = imageTask.getView();
            // The tag is checked again because the view may have been rebound while the decode
            // ran.
            if (imageView != null && imageTask.imageUri.equals(imageView.getTag())) {
                if (bitmap != null) {
                    imageTask.displayer.display(imageView, bitmap, false);
                }
            }
            msg.obj = null;

        }
    }

    private static class BitmapCache extends android.util.LruCache<Uri, Bitmap> {

        public BitmapCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected int sizeOf(Uri key, Bitmap value) {
            // Size in bytes, e.g. a 480x480 RGB_565 bitmap has 960 row bytes and counts as
            // 460,800.
            return value.getHeight() * value.getRowBytes();
        }

        @Override
        protected void entryRemoved(boolean evicted, Uri key,
                                  Bitmap oldValue, Bitmap newValue) {
            super.entryRemoved(evicted, key, oldValue, newValue);

        }
    }

    /**
     * Uses the placeholder displayer and treats the Uri as an image, not a video.
     */
    public void displayImage(ImageView imageView, Uri imageUri) {
        displayImageWith(imageView, imageUri, placeholderDisplayer);
    }

    public void displayImageWith(ImageView imageView, Uri imageUri, ImageDisplayer displayer) {
        loadImage(imageView, imageUri, displayer, false);
    }


}
