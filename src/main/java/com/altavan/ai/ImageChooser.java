/*
 * Answers the page's file inputs with images. open keeps the WebView's callback and starts either
 * the system picker for images (several when the input asks for several) or, when the input asks
 * for capture, the camera app, which writes its photo to a file under cache/captures/ shared
 * through the capture FileProvider; CAMERA is asked for first with request code 103 when it is not
 * granted. Every callback is answered exactly once, with the chosen URIs or null, because WebView
 * offers no further chooser while one is unanswered: a second open, cancel, a refused permission
 * and a failed or cancelled activity all answer null. cancel also deletes a capture file the page
 * never received and withdraws the camera app's access to it; a delivered photo stays, since the
 * page may still read it.
 */
package com.altavan.ai;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

final class ImageChooser {
    private static final int PICK = 101;
    private static final int CAPTURE = 102;
    static final int PERMISSION = 103;
    private static final String AUTHORITY = "com.altavan.ai.capture-files";
    private static final int GRANTS = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;

    private final Activity activity;
    private ValueCallback<Uri[]> callback;
    /** The request code whose answer is awaited (PICK, CAPTURE or PERMISSION), or -1. */
    private int waiting = -1;
    private File file;
    private Uri uri;

    ImageChooser(Activity activity) { this.activity = activity; }

    boolean open(ValueCallback<Uri[]> done, WebChromeClient.FileChooserParams params) {
        cancel();
        callback = done;
        if (!params.isCaptureEnabled()) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
            if (params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)
                pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            start(pick, PICK);
        } else if (activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            capture();
        } else {
            // The app declares CAMERA, so the camera app may only be started once it is granted.
            waiting = PERMISSION;
            activity.requestPermissions(new String[] {Manifest.permission.CAMERA}, PERMISSION);
        }
        return true;
    }

    void permission(boolean granted) {
        if (waiting != PERMISSION) return;
        waiting = -1;
        if (granted) capture(); else answer(null);
    }

    void result(int code, int resultCode, Intent data) {
        // Other codes, and results that arrive after cancel or a newer open, are not this chooser's.
        if ((code != PICK && code != CAPTURE) || code != waiting) return;
        waiting = -1;
        if (code == CAPTURE) {
            Uri photo = uri;
            boolean taken = resultCode == Activity.RESULT_OK && file.length() > 0;
            activity.revokeUriPermission(photo, GRANTS);
            if (!taken) file.delete();
            file = null; uri = null;
            answer(taken ? new Uri[] {photo} : null);
            return;
        }
        List<Uri> chosen = new ArrayList<>();
        if (resultCode == Activity.RESULT_OK && data != null) {
            ClipData clip = data.getClipData();
            if (clip != null) for (int i = 0; i < clip.getItemCount(); i++) {
                if (clip.getItemAt(i).getUri() != null) chosen.add(clip.getItemAt(i).getUri());
            }
            else if (data.getData() != null) chosen.add(data.getData());
        }
        answer(chosen.isEmpty() ? null : chosen.toArray(new Uri[0]));
    }

    void cancel() {
        waiting = -1;
        if (file != null) {
            activity.revokeUriPermission(uri, GRANTS);
            file.delete();
            file = null; uri = null;
        }
        answer(null);
    }

    private void capture() {
        try {
            File directory = new File(activity.getCacheDir(), "captures");
            if (!directory.isDirectory() && !directory.mkdirs()) throw new IllegalStateException();
            file = File.createTempFile("capture-", ".jpg", directory);
            uri = FileProvider.getUriForFile(activity, AUTHORITY, file);
        } catch (Exception failure) {
            cancel();
            return;
        }
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri).addFlags(GRANTS);
        // The grant flags reach the camera app through the clip data.
        camera.setClipData(ClipData.newRawUri("", uri));
        start(camera, CAPTURE);
    }

    private void start(Intent intent, int code) {
        waiting = code;
        try {
            activity.startActivityForResult(intent, code);
        } catch (Exception failure) {
            cancel();
        }
    }

    private void answer(Uri[] value) {
        ValueCallback<Uri[]> done = callback;
        callback = null;
        if (done != null) done.onReceiveValue(value);
    }
}
