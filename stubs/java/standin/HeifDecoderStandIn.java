/*
 * Stand-in for the phone's HEIF decoder under Robolectric, whose ImageDecoder has no HEIF codec: a
 * shadow of android.graphics.ImageDecoder (registered in robolectric.properties) that extends
 * Robolectric's own one and takes over its native side for a photo in an ISO media file (its
 * "ftyp" box first) given as bytes, so that ImageDecoder's own Java code runs around it; every
 * other image stays with Robolectric's decoder. It does only what NativeHeifPreparation calls: a
 * decoder made from the photo's bytes, which decodes them for real with Debian's libheif
 * (`heif-convert`, package libheif-examples) and reports the photo's real size to the header
 * listener; the sampled size that the listener's sample size asks for; and the decoded pixels,
 * point-sampled down to that size, handed back as a software Bitmap. A photo that libheif cannot
 * decode fails as the decoder does, with a DecodeException.
 */
package standin;

import android.graphics.Bitmap;
import android.graphics.ColorSpace;
import android.graphics.ImageDecoder;
import android.graphics.Rect;
import android.util.Size;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(value = ImageDecoder.class, isInAndroidSdk = false)
public class HeifDecoderStandIn extends ShadowImageDecoder {
    /** The decoded photos of the open decoders, by their native pointer, below 0 apart from Robolectric's. */
    private static final Map<Long, BufferedImage> photos = new ConcurrentHashMap<>();
    private static final AtomicLong pointers = new AtomicLong();

    @Implementation
    protected static ImageDecoder nCreate(byte[] data, int offset, int length, boolean preferAnimation,
            ImageDecoder.Source source) throws IOException {
        if (length < 8 || !"ftyp".equals(new String(data, offset + 4, 4, StandardCharsets.ISO_8859_1)))
            return ShadowImageDecoder.nCreate(data, offset, length, preferAnimation, source);
        BufferedImage photo = decode(data, offset, length);
        if (photo == null) {
            throw ReflectionHelpers.callConstructor(ImageDecoder.DecodeException.class,
                ClassParameter.from(int.class, ImageDecoder.DecodeException.SOURCE_MALFORMED_DATA),
                ClassParameter.from(String.class, "libheif could not decode the photo"),
                ClassParameter.from(Throwable.class, null),
                ClassParameter.from(ImageDecoder.Source.class, source));
        }
        long pointer = pointers.decrementAndGet();
        photos.put(pointer, photo);
        return ReflectionHelpers.callConstructor(ImageDecoder.class,
            ClassParameter.from(long.class, pointer),
            ClassParameter.from(int.class, photo.getWidth()),
            ClassParameter.from(int.class, photo.getHeight()),
            ClassParameter.from(boolean.class, false),
            ClassParameter.from(boolean.class, false));
    }

    /** The photo as libheif's heif-convert decodes it to PNG, or null when it cannot. */
    private static BufferedImage decode(byte[] data, int offset, int length) throws IOException {
        File folder = Files.createTempDirectory("heif").toFile();
        File heif = new File(folder, "photo.heic"), png = new File(folder, "photo.png");
        try {
            Files.write(heif.toPath(), Arrays.copyOfRange(data, offset, offset + length));
            Process convert = new ProcessBuilder("heif-convert", "--quiet", heif.getPath(), png.getPath())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (!convert.waitFor(60, TimeUnit.SECONDS)) convert.destroyForcibly();
            else if (convert.exitValue() == 0 && png.isFile()) return ImageIO.read(png);
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        } finally {
            for (File file : folder.listFiles()) file.delete();
            folder.delete();
        }
    }

    @Implementation
    protected static String nGetMimeType(long pointer) {
        return pointer > 0 ? ShadowImageDecoder.nGetMimeType(pointer) : "image/heif";
    }

    @Implementation
    protected static ColorSpace nGetColorSpace(long pointer) {
        return pointer > 0 ? ShadowImageDecoder.nGetColorSpace(pointer) : ColorSpace.get(ColorSpace.Named.SRGB);
    }

    /** A side divided by the sample size, at least 1, as the phone's sampled decoding gives. */
    @Implementation
    protected static Size nGetSampledSize(long pointer, int sampleSize) {
        if (pointer > 0) return ShadowImageDecoder.nGetSampledSize(pointer, sampleSize);
        BufferedImage photo = photos.get(pointer);
        return new Size(Math.max(1, photo.getWidth() / sampleSize), Math.max(1, photo.getHeight() / sampleSize));
    }

    /** The photo at the decoder's target size, each pixel taken from the middle of its source block. */
    @Implementation
    protected static Bitmap nDecodeBitmap(long pointer, ImageDecoder decoder, boolean doPostProcess,
            int width, int height, Rect cropRect, boolean mutable, int allocator,
            boolean unpremulRequired, boolean conserveMemory, boolean decodeAsAlphaMask,
            long colorSpace, boolean extended) throws IOException {
        if (pointer > 0) return ShadowImageDecoder.nDecodeBitmap(pointer, decoder, doPostProcess, width, height, cropRect,
            mutable, allocator, unpremulRequired, conserveMemory, decodeAsAlphaMask, colorSpace, extended);
        BufferedImage photo = photos.get(pointer);
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                pixels[y * width + x] = photo.getRGB((2 * x + 1) * photo.getWidth() / (2 * width),
                    (2 * y + 1) * photo.getHeight() / (2 * height));
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    @Implementation
    protected static void nClose(long pointer) {
        if (pointer > 0) ShadowImageDecoder.nClose(pointer);
        else photos.remove(pointer);
    }
}
