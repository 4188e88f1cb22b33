/*
 * Shows a camera preview, decodes its frames as QR codes on a background thread, and returns the
 * first code whose text starts with the altavan-ai connect prefix as the connectionCode extra
 * with RESULT_OK. onCreate builds the layout and asks for camera permission. The camera is opened
 * from surfaceCreated, onResume or the permission result, and open proceeds only once permission
 * is held and the surface is valid, so whichever of these comes last starts the preview. Frames
 * flow from the preview callback into decode, which hands at most one copied frame at a time to a
 * single-thread executor. The volatile finished and decoding flags are shared between the UI
 * thread, the preview callback and the decoder thread.
 */
package com.altavan.ai;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ConnectionCodeScannerActivity extends Activity implements SurfaceHolder.Callback {
    static final int REQUEST = 207;
    /**
     * A single worker decodes frames one after another; onDestroy stops it with shutdownNow.
     */
    private final ExecutorService decoder = Executors.newSingleThreadExecutor();
    private TextView message;
    private SurfaceView preview;
    private Camera camera;
    /**
     * Set once a code is accepted or the activity is destroyed; after that, open refuses to reopen
     * and decode drops every frame.
     */
    private volatile boolean finished;
    /**
     * True while a frame is queued or being decoded; frames that arrive meanwhile are dropped
     * rather than queued, so decoding never falls behind the preview.
     */
    private volatile boolean decoding;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(16, 24, 16, 16);
        message = new TextView(this);
        message.setText("Scan the connection code shown in Windows Altavan AI. Keep both devices on the same home Wi-Fi.");
        message.setTextSize(18);
        root.addView(message);
        preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        // Width MATCH_PARENT with height 0 and weight 1 lets the preview fill the space
        // between the message and the Cancel button.
        root.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(v -> finish());
        root.addView(cancel);
        setContentView(root);
        // When permission is already held, the camera opens from surfaceCreated instead; otherwise
        // the answer arrives in onRequestPermissionsResult with code 208.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 208);
        }
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (request == 208) {
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) open();
            else message.setText("Camera access is needed to scan. You can cancel and paste the Windows connection link instead. Your kitchen data is kept.");
        }
    }

    private void open() {
        // These guards let open be reached from surfaceCreated, onResume and the permission result
        // in any order; only a call that finds no camera, permission granted and a valid surface
        // goes on.
        if (camera != null || finished || checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || !preview.getHolder().getSurface().isValid()) return;
        try {
            // Camera 0 is used when no back-facing camera is found.
            int id = 0;
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) { id = i; break; }
            }
            camera = Camera.open(id);
            Camera.Parameters parameters = camera.getParameters();
            // Largest preview no wider than 1280 pixels.
            Camera.Size best = null;
            for (Camera.Size size : parameters.getSupportedPreviewSizes())
                if (size.width <= 1280 && (best == null || size.width > best.width)) best = size;
            // If every supported size is wider than 1280, best stays null and the camera keeps its
            // default preview size.
            if (best != null) parameters.setPreviewSize(best.width, best.height);
            // NV21 puts the full luminance plane first, which is what PlanarYUVLuminanceSource
            // reads from the start of each frame.
            parameters.setPreviewFormat(ImageFormat.NV21);
            List<String> focus = parameters.getSupportedFocusModes();
            if (focus != null && focus.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(parameters);
            // Only the on-screen preview is rotated; the frame bytes stay in sensor orientation,
            // which QR decoding does not depend on.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(preview.getHolder());
            camera.setPreviewCallback((data, previewCamera) -> decode(data, previewCamera));
            camera.startPreview();
        } catch (Exception ex) {
            // Frees whatever was opened, so a later open call can retry from a clean state.
            release();
            message.setText("The camera could not open. Cancel and paste the Windows connection link, or allow Camera access in Android Settings.");
        }
    }

    private void decode(byte[] data, Camera previewCamera) {
        if (decoding || finished) return;
        decoding = true;
        // The size is read here on the preview thread, so the worker never touches the camera.
        Camera.Size size = previewCamera.getParameters().getPreviewSize();
        // The worker decodes its own copy and so does not rely on the callback's buffer after the
        // callback returns.
        byte[] copy = data.clone();
        decoder.execute(() -> {
            try {
                PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(copy, size.width, size.height,
                        0, 0, size.width, size.height, false);
                EnumMap<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
                // Only QR codes are tried; TRY_HARDER trades speed for accuracy, which fits
                // because only one frame is decoded at a time.
                hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
                hints.put(DecodeHintType.TRY_HARDER, true);
                Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
                String text = result.getText();
                // Other QR codes, and connection links longer than 8192 characters, are ignored
                // and scanning goes on with later frames.
                if (text != null && text.startsWith("altavan-ai://connect?data=") && text.length() <= 8192) {
                    runOnUiThread(() -> {
                        // Two successes can be posted before either runs, because decoding is
                        // cleared in finally; the first sets finished and the second returns here.
                        if (finished) return;
                        finished = true;
                        release();
                        setResult(RESULT_OK, new Intent().putExtra("connectionCode", text));
                        finish();
                    });
                }
            } catch (Exception ignored) {
            } finally {
                // Cleared whether or not a code was found, so the next frame is accepted; frames
                // without a code throw into the empty catch.
                decoding = false;
            }
        });
    }

    private void release() {
        // The field is cleared before the calls, so a repeated release does nothing and open can
        // later create a new camera.
        Camera local = camera;
        camera = null;
        if (local != null) {
            // Failures while stopping are ignored so that release is still reached and the camera
            // is always freed.
            try { local.setPreviewCallback(null); local.stopPreview(); }
            catch (RuntimeException ignored) {}
            local.release();
        }
    }

    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }
    @Override public void surfaceCreated(SurfaceHolder holder) { open(); }
    @Override public void surfaceDestroyed(SurfaceHolder holder) { release(); }
    /**
     * finished blocks any further open or result, and shutdownNow interrupts the decoder; a result
     * already posted to the UI thread sees finished and returns.
     */
    @Override protected void onDestroy() { finished = true; release(); decoder.shutdownNow(); super.onDestroy(); }
    /**
     * The camera is freed on every pause and opened again by onResume or surfaceCreated.
     */
    @Override protected void onPause() { release(); super.onPause(); }
    @Override protected void onResume() { super.onResume(); if (preview != null) open(); }
}
