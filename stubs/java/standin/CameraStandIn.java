/*
 * Stand-in for the phone's camera under Robolectric, for ConnectionCodeScannerActivity: shadows
 * (registered in robolectric.properties) that give a SurfaceView a preview surface, valid from
 * when the view is attached to its window until it leaves it, as the system makes it, and that
 * make a previewing android.hardware.Camera deliver NV21 preview frames to its preview callback
 * on the main looper, ten a second. A frame is what the camera looks at: point() puts an image in
 * front of it, here the QR code of a text drawn by zxing, black on white in the middle of the
 * frame.
 */
package standin;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

public final class CameraStandIn {
    private static volatile String shown;

    private CameraStandIn() {}

    /** Points the camera at the QR code of text; null points it at a blank wall. */
    public static void point(String text) { shown = text; }

    /** One NV21 frame: the luminance plane of the image, then neutral colour. */
    static byte[] frame(int width, int height) throws Exception {
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        Arrays.fill(frame, 0, width * height, (byte) 255);
        String text = shown;
        if (text == null) return frame;
        int side = Math.min(width, height) - 40;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side,
            Map.of(EncodeHintType.MARGIN, 2));
        int left = (width - code.getWidth()) / 2, top = (height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++)
            for (int x = 0; x < code.getWidth(); x++)
                if (code.get(x, y)) frame[(top + y) * width + left + x] = 0;
        return frame;
    }

    /** The camera: while previewing, a frame goes to the preview callback every 100 ms. */
    @Implements(Camera.class)
    public static class Lens extends ShadowCamera {
        private final Handler looper = new Handler(Looper.getMainLooper());
        private final Runnable next = new Runnable() {
            @Override public void run() {
                if (!isPreviewing() || isReleased()) return;
                Camera.Size size = getParameters().getPreviewSize();
                try {
                    invokePreviewCallback(frame(size.width, size.height));
                } catch (Exception failure) {
                    throw new IllegalStateException(failure);
                }
                looper.postDelayed(this, 100);
            }
        };

        @Implementation
        @Override protected void startPreview() {
            super.startPreview();
            looper.removeCallbacks(next);
            looper.postDelayed(next, 100);
        }
    }

    /** The preview surface: created when the view is attached, as the window gives it one. */
    @Implements(SurfaceView.class)
    public static class PreviewSurface extends ShadowSurfaceView {
        private volatile Surface surface;
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override public Surface getSurface() {
                if (surface == null) {
                    // Not yet created: a surface object that is not valid, as before the window has one.
                    surface = new Surface(new SurfaceTexture(false));
                    surface.release();
                }
                return surface;
            }
        };

        @Implementation
        @Override protected SurfaceHolder getHolder() { return holder; }

        @RealObject private SurfaceView view;

        @Implementation
        @Override protected void onAttachedToWindow() {
            surface = new Surface(new SurfaceTexture(false));
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
            // The surface goes with the window.
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View attached) { }
                @Override public void onViewDetachedFromWindow(View detached) {
                    view.removeOnAttachStateChangeListener(this);
                    for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceDestroyed(holder);
                    surface.release();
                }
            });
        }
    }
}
