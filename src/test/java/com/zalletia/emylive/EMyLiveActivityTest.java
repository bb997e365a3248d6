package com.zalletia.emylive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.SurfaceView;

import com.belnenex.benq.remote.R;
import com.zalletia.belnenex.ContextApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.Arrays;

import tv.StandInTv;

/** The phone's camera, live on the stand-in TV. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = EMyLiveActivityTest.DeviceJpegEncoder.class)
public class EMyLiveActivityTest {

    /** The phone's JPEG encoder, which Robolectric lacks: the frame's brightness as a grey JPEG. */
    @Implements(YuvImage.class)
    public static class DeviceJpegEncoder {
        /**
         * The YuvImage this shadow stands for, whose data and width are read below.
         */
        @RealObject
        private YuvImage image;

        @Implementation
        protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
            // Only the Y plane is used. In NV21 it is the first width x height bytes, one per
            // pixel, and the chroma is ignored.
            int[] pixels = new int[rect.width() * rect.height()];
            byte[] data = image.getYuvData();
            for (int y = 0; y < rect.height(); y++) {
                for (int x = 0; x < rect.width(); x++) {
                    // The mask turns the signed byte into 0..255, so byte -128 gives grey 128.
                    int light = data[(y + rect.top) * image.getWidth() + x + rect.left] & 0xff;
                    pixels[y * rect.width() + x] = Color.rgb(light, light, light);
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(pixels, rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        }
    }

    private ContextApp app;

    @Before
    public void cameras() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // The back camera is registered at id 0 and the front camera at id 1. Switching cameras
        // must reach id 1.
        back.orientation = 90;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        app = (ContextApp) RuntimeEnvironment.getApplication();
    }

    private void connect(StandInTv tv) throws Exception {
        Socket control = new Socket(tv.address, 2012);
        // A 500 ms read timeout, so a read on the control socket cannot block for good.
        control.setSoTimeout(500);
        app.attachControlSocket(control, tv.address, 2012, false);
        // The port the microphone audio is sent to when the speaker is turned on.
        app.setSpeakerPort(25123);
    }

    private static Camera openedCamera() throws Exception {
        Field field = EMyLiveActivity9.class.getDeclaredField("camera");
        field.setAccessible(true);
        // The field is static, so get takes null.
        return (Camera) field.get(null);
    }

    @Test
    public void streamsStandbyThenCameraFramesAndSaysFinishOnClose() throws Exception {
        try (StandInTv tv = new StandInTv("127.0.0.11")) {
            connect(tv);
            ActivityController<EMyLiveActivity9> controller = Robolectric.buildActivity(EMyLiveActivity9.class).setup();
            EMyLiveActivity9 live = controller.get();
            tv.waitFor("control: ScreenCap | start");
            // waitFor returns the matched line. Frame 1 is the standby image, sent before any
            // camera frame.
            String standby = tv.waitFor("frame #1 ");
            assertTrue(standby, standby.contains("complete JPEG"));
            int standbySize = live.loadStandbyImage().length;
            assertTrue(standby, standby.contains(": " + standbySize + " bytes"));

            // The preview starts once the surface has its size; then camera frames go out.
            SurfaceView view = (SurfaceView) live.findViewById(R.id.cameraview);
            ((ShadowSurfaceView) org.robolectric.shadow.api.Shadow.extract(view)).getFakeSurfaceHolder()
                    .emitSurfaceChanged(0, 320, 240);
            // NV21 needs w x h x 3 / 2 bytes: 320 x 240 x 3 / 2 = 115200, with 76800 of them for
            // Y.
            byte[] nv21 = new byte[320 * 240 * 3 / 2];
            for (int i = 0; i < 320 * 240; i++) {
                // A left-to-right ramp. Values 256..319 wrap to 0..63 as bytes, so the picture is
                // not flat.
                nv21[i] = (byte) (i % 320);
            }
            // A chroma of 128 means no colour.
            Arrays.fill(nv21, 320 * 240, nv21.length, (byte) 128);
            shadowOf(openedCamera()).invokePreviewCallback(nv21);
            String cameraFrame = tv.waitFor("rotation 270");
            assertTrue(cameraFrame, cameraFrame.contains("complete JPEG"));
            // A size different from the standby image shows that this frame came from the camera.
            assertTrue(cameraFrame, !cameraFrame.contains(": " + standbySize + " bytes"));

            live.findViewById(R.id.camora_close).performClick();
            assertTrue(live.isFinishing());
            tv.waitFor("control: ScreenCap | finish");
        }
    }

    @Test
    public void theLightTheCameraSwitchAndTheMicrophoneAct() throws Exception {
        try (StandInTv tv = new StandInTv("127.0.0.12")) {
            connect(tv);
            // EMyLiveProActivity is used through its EMyLiveActivity9 type.
            EMyLiveActivity9 live = Robolectric.buildActivity(EMyLiveProActivity.class).setup().get();
            tv.waitFor("control: ScreenCap | start");

            live.findViewById(R.id.light).performClick();
            assertEquals(Camera.Parameters.FLASH_MODE_TORCH, openedCamera().getParameters().getFlashMode());
            live.findViewById(R.id.light).performClick();
            assertEquals(Camera.Parameters.FLASH_MODE_OFF, openedCamera().getParameters().getFlashMode());

            Camera back = openedCamera();
            live.findViewById(R.id.switchover).performClick();
            // Switching opens a new Camera object for the other camera.
            assertNotEquals(back, openedCamera());
            assertEquals(1, ShadowCamera.getLastOpenedCameraId());

            live.findViewById(R.id.speaker).performClick();
            tv.waitFor("speaker: connection");
            live.findViewById(R.id.speaker).performClick();
            tv.waitFor("speaker: /");
            live.finish();
        }
    }

    @Test
    public void theScreenEndsWhenTheWifiOrTheTvGoesAway() throws Exception {
        try (StandInTv tv = new StandInTv("127.0.0.13")) {
            connect(tv);
            EMyLiveActivity9 live = Robolectric.buildActivity(EMyLiveActivity9.class).setup().get();
            tv.waitFor("control: ScreenCap | start");
            Intent lost = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            // Network type 1 is ConnectivityManager.TYPE_WIFI, reported as disconnected.
            lost.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, 1, 0, true, NetworkInfo.State.DISCONNECTED));
            app.sendBroadcast(lost);
            // Delivers the broadcast on the main looper before isFinishing is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(live.isFinishing());
            tv.waitFor("control: ScreenCap | finish");
        }
        try (StandInTv tv = new StandInTv("127.0.0.14")) {
            connect(tv);
            EMyLiveActivity9 live = Robolectric.buildActivity(EMyLiveActivity9.class).setup().get();
            tv.waitFor("control: ScreenCap | start");
            // Closing the TV ends the control connection. The loop below polls for up to 10 s,
            // running the main looper every 50 ms so that a posted finish can run.
            tv.close();
            long end = System.currentTimeMillis() + 10000;
            while (!live.isFinishing() && System.currentTimeMillis() < end) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(live.isFinishing());
        }
    }
}
