package com.belnenex.mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.projection.MediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.view.Surface;

import com.belnenex.benq.remote.R;
import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowImageReader;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.net.Socket;
import java.nio.ByteBuffer;

import m0.MirrorHelper;
import tv.Phone;
import tv.StandInTv;

/** The phone's screen on the stand-in TV, from the main screen's tile: the mirror service that it starts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowImageReader.class, AndroidMirrorScreenCaptureServiceTest.PhoneDisplay.class,
        AndroidMirrorScreenCaptureServiceTest.DisplayPixels.class})
public class AndroidMirrorScreenCaptureServiceTest {
    // Static, as the shadows below have no way to the test instance.
    static Surface capture;
    static int screenColor;

    /** The phone's display, which Robolectric's projection lacks: it draws into the capture's surface. */
    @Implements(MediaProjection.class)
    public static class PhoneDisplay {
        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                Surface surface, VirtualDisplay.Callback callback, Handler handler) {
            // Kept so show() can draw the phone's screen into the capture.
            capture = surface;
            return null;
        }

        @Implementation
        protected void stop() {
        }
    }

    /**
     * The pixels of a captured picture, which Robolectric's images lack: the screen's colour. With it,
     * Robolectric's own ImageReader shadow counts the pictures drawn into the capture's surface.
     */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class DisplayPixels extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject
        private Image image;

        @Implementation
        protected Image.Plane[] getPlanes() throws Exception {
            // Four bytes per pixel: red, green, blue and an opaque alpha.
            ByteBuffer pixels = ByteBuffer.allocateDirect(image.getWidth() * image.getHeight() * 4);
            while (pixels.hasRemaining()) {
                pixels.put((byte) Color.red(screenColor)).put((byte) Color.green(screenColor))
                        .put((byte) Color.blue(screenColor)).put((byte) 0xff);
            }
            // Back to the start, so the reader sees the first pixel.
            pixels.rewind();
            // The platform's private plane class, found by name: renaming it in the platform
            // breaks this.
            Class<?> type = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            Constructor<?> plane = type.getDeclaredConstructor(image.getClass(), int.class, int.class, ByteBuffer.class);
            plane.setAccessible(true);
            Image.Plane[] planes = (Image.Plane[]) Array.newInstance(type, 1);
            // Row stride is the width times 4, pixel stride 4.
            planes[0] = (Image.Plane) plane.newInstance(image, image.getWidth() * 4, 4, pixels);
            return planes;
        }
    }

    private static void show(int color) {
        screenColor = color;
        // Posting an empty canvas makes a new picture; its colour comes from screenColor through
        // getPlanes.
        Canvas canvas = capture.lockCanvas(null);
        capture.unlockCanvasAndPost(canvas);
    }

    @Test
    public void sendsTheScreenToTheTvUntilPausedOrStopped() throws Exception {
        try (StandInTv tv = new StandInTv("127.0.0.23")) {
            ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
            app.attachControlSocket(new Socket(tv.address, 2012), tv.address, 2012, false);
            // The phone-screen tile, and the user's yes: the system's answer holds the projection.
            Phone.hostWebServer();
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Takes what setup started for a result, so the next one is the tile's permission
            // request.
            shadowOf(main).getNextStartedActivityForResult();
            main.findViewById(R.id.layout_escreen).performClick();
            ShadowActivity.IntentForResult permission = shadowOf(main).getNextStartedActivityForResult();
            Bundle answer = new Bundle();
            // The answer holds a binder under the key the system uses for the projection.
            answer.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder());
            shadowOf(main).receiveResult(permission.intent, Activity.RESULT_OK, new Intent().putExtras(answer));
            Intent started;
            // Skips other started services; running out of them fails the test.
            do {
                started = shadowOf(app).getNextStartedService();
                assertNotNull("the mirror service was not started", started);
            } while (!new Intent(app, AndroidMirrorScreenCaptureService.class).filterEquals(started));
            ServiceController<AndroidMirrorScreenCaptureService> service = Robolectric.buildService(
                    AndroidMirrorScreenCaptureService.class, started).create().startCommand(0, 1);
            assertTrue(MirrorHelper.getInstance().isRunning());
            show(Color.RED);
            // The red screen reaches the TV as frame one.
            assertTrue(tv.waitFor("frame #1 from").contains("complete JPEG"));

            // Paused: the green screen must not reach the TV.
            app.sendBroadcast(new Intent("com.belnenex.mirror.stopmirror"));
            Phone.run(100);
            show(Color.GREEN);
            // Half a second for a frame that must not come.
            Thread.sleep(500);
            assertEquals(0, tv.count("frame #2 from"));
            app.sendBroadcast(new Intent("com.belnenex.mirror.startmirror"));
            Phone.run(100);
            show(Color.BLUE);
            // After resuming, blue is frame two: no number was used while paused.
            tv.waitFor("frame #2 from");

            // Destroying the service stops the mirror; white must not arrive as frame three.
            service.destroy();
            assertFalse(MirrorHelper.getInstance().isRunning());
            show(Color.WHITE);
            Thread.sleep(500);
            assertEquals(0, tv.count("frame #3 from"));
            // Detached so later tests start with no control socket.
            app.attachControlSocket(null, null, 0, false);
        }
    }
}
