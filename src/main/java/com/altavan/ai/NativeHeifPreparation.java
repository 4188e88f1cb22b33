/*
 * Handles one local HTTP route that receives a multipart POST holding a photo and answers with a
 * JPEG. The checks run in order: path, method, SDK level 28 or later, a declared length of at most
 * 30_512_000 bytes, then a single-permit semaphore. It then reads the body within the same bound,
 * takes the image part and accepts only genuine HEIF before decoding. serve() returns false only
 * when the path does not match, so another handler can try, and writes a JSON or JPEG response in
 * every other case.
 */
package com.altavan.ai;

import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;

// Converts one uploaded HEIF photo to JPEG, one request at a time.
final class NativeHeifPreparation {
    /**
     * tryAcquire() rejects a second concurrent request with 503 instead of queueing it behind a
     * long decode.
     */
    private static final Semaphore decodePermit = new Semaphore(1);

    static boolean serve(LanHttpFraming.Request request, InputStream input, OutputStream output) throws Exception {
        // Only the path is compared, so a query string on this route is ignored.
        if (!"/api/capture/normalize-heif".equals(new URI(request.target).getPath())) return false;
        if (!request.method.equals("POST")) {
            NativeKitchenAssets.json(output, 405, "{\"error\":\"Choose one HEIF photo to prepare.\"}", request.method);
            return true;
        }
        // ImageDecoder first exists at API level 28.
        if (Build.VERSION.SDK_INT < 28) {
            NativeKitchenAssets.json(output, 415, "{\"error\":\"This Android version cannot prepare HEIF photos. Choose a JPEG photo or use the app camera, which saves JPEG.\"}", request.method);
            return true;
        }
        // This checks the declared length, and readBounded() enforces the same limit on the bytes
        // actually read.
        if (request.length > NativeMultipartImage.MAX_BODY) {
            NativeKitchenAssets.json(output, 413, "{\"error\":\"The selected HEIF photo is larger than 30 MB.\"}", request.method);
            return true;
        }
        // The try block starts only after a successful acquire, so the finally release never hands
        // back a permit that was not taken.
        if (!decodePermit.tryAcquire()) {
            NativeKitchenAssets.json(output, 503, "{\"error\":\"Another phone photo is being prepared. Try again in a moment.\"}", request.method);
            return true;
        }
        byte[] jpeg;
        try {
            byte[] multipart = NativeKitchenAssets.readBounded(request.body(input), NativeMultipartImage.MAX_BODY);
            // Only content recognised as genuine HEIF reaches the decoder.
            byte[] image = NativeMultipartImage.image(request.headers.get("content-type"), multipart);
            if (!NativeMultipartImage.genuineHeif(image)) {
                NativeKitchenAssets.json(output, 415, "{\"error\":\"The selected file is not a genuine HEIF photo. Choose its original image or use the camera.\"}", request.method);
                return true;
            }
            jpeg = Api28.decode(image);
        } catch (Exception | OutOfMemoryError e) {
            NativeKitchenAssets.json(output, 422, "{\"error\":\"This phone could not prepare the HEIF photo. Choose a JPEG version or use the app camera.\"}", request.method);
            return true;
        } finally {
            decodePermit.release();
        }
        // The permit is already released here, so another conversion can start while this JPEG is
        // being written.
        NativeKitchenAssets.headers(output, 200, "image/jpeg", jpeg.length, "no-store");
        output.write(jpeg);
        output.flush();
        return true;
    }

    /**
     * Holds the ImageDecoder calls, which run only after the SDK check has passed.
     */
    private static final class Api28 {
        private static byte[] decode(byte[] image) throws Exception {
            ImageDecoder.Source source = ImageDecoder.createSource(ByteBuffer.wrap(image));
            Bitmap bitmap = ImageDecoder.decodeBitmap(source, (decoder, info, src) -> {
                int width = info.getSize().getWidth();
                int height = info.getSize().getHeight();
                // Each side must be 1 to 10_000 pixels and the area at most 40 million. The long
                // multiplication keeps 10_000 × 10_000 from overflowing int.
                if (width <= 0 || height <= 0 || width > 10_000 || height > 10_000
                        || (long) width * height > 40_000_000L) throw new IllegalArgumentException("Photo dimensions are too large.");
                // Forces a software-backed bitmap.
                decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                // The sample size is the longest side divided by 3_200, rounded up. For example,
                // an 8000×6000 photo gives ceil(2.5) = 3, which decodes at about 2667×2000.
                decoder.setTargetSampleSize(Math.max(1, (int) Math.ceil(Math.max(width, height) / 3_200d)));
            });
            try {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                // The image is encoded at quality 92, and an empty result or one over 30_000_000
                // bytes is rejected.
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 92, output)
                        || output.size() == 0 || output.size() > 30_000_000) throw new IOException("Converted photo too large.");
                return output.toByteArray();
            } finally { bitmap.recycle(); }
        }
    }
}
