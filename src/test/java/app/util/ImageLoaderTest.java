package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import tv.Phone;

/** The photo grid's loader scales a picture down by its pixel count. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoaderTest {

    @Test
    public void aWidePanoramaIsDecodedAtHalfItsSize() throws Exception {
        File panorama = new File(Environment.getExternalStorageDirectory(), "panorama.png");
        try (FileOutputStream out = new FileOutputStream(panorama)) {
            // 4000 x 300 = 1,200,000 pixels; native graphics give the PNG real pixels and size.
            Bitmap.createBitmap(4000, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        final Bitmap[] shown = {null};
        ImageLoader.getInstance().loadImage(new ImageView(RuntimeEnvironment.getApplication()),
                Uri.fromFile(panorama), new ImageLoader.ImageDisplayer() {
                    @Override
                    public void display(ImageView imageView, Bitmap bitmap, boolean isFromCache) {
                        shown[0] = bitmap;
                    }
                }, false);
        long end = System.currentTimeMillis() + 10000;
        // Waits up to 10 s for the loader to show a bitmap.
        while (shown[0] == null) {
            assertTrue("nothing shown", System.currentTimeMillis() < end);
            Phone.run(50);
        }
        // 1,200,000 pixels are more than 960 x 960.
        assertEquals(2000, shown[0].getWidth());
    }
}
