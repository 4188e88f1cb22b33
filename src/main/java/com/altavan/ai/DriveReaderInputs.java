/*
 * Turns a JSON list of data-URL strings into Image records holding MIME type, decoded bytes and
 * SHA-256 hash, and derives one fingerprint for the whole set. parse enforces image count,
 * per-image and total size limits and checks each image's leading bytes against its declared type.
 * Any rejection throws IllegalArgumentException after zeroing every decoded array; accepted images
 * keep their bytes until wipe is called.
 */
package com.altavan.ai;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class DriveReaderInputs {
  static final int MAX_IMAGES = 8;
  /**
   * Decoded sizes: per image, then across all images; MAX_BODY caps the whole JSON request. Base64
   * grows data by four thirds, so 12 MiB of images is about 16 MiB of text, just under 17 MiB.
   */
  static final int MAX_BYTES = 4 * 1024 * 1024;
  static final int MAX_TOTAL = 12 * 1024 * 1024;
  static final int MAX_BODY = 17 * 1024 * 1024;

  static final class Image {
    final String mime;
    final byte[] bytes;
    final String sha256;
    Image(String mime, byte[] bytes) throws Exception {
      this.mime = mime; this.bytes = bytes; sha256 = DriveReaderProtocol.sha256(bytes);
    }
  }

  static boolean uuid(String value) {
    return value != null && value.matches("[a-f0-9]{8}-[a-f0-9]{4}-[1-5][a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}");
  }

  static List<Image> parse(Object value) throws Exception {
    List<Image> images = new ArrayList<>();
    boolean success = false;
    try {
      List<Object> source = UserAiData.list(value);
      if (source.isEmpty() || source.size() > MAX_IMAGES) throw new IllegalArgumentException();
      int total = 0;
      for (Object item : source) {
        if (!(item instanceof String)) throw new IllegalArgumentException();
        String encoded = (String) item;
        String mime;
        if (encoded.startsWith("data:image/jpeg;base64,")) mime = "image/jpeg";
        else if (encoded.startsWith("data:image/png;base64,")) mime = "image/png";
        else throw new IllegalArgumentException();
        String data = encoded.substring(encoded.indexOf(',') + 1);
        // Length is checked before decoding: 4,194,304 bytes allows (4,194,306 / 3) * 4 =
        // 5,592,408 base64 characters.
        if (data.length() > ((MAX_BYTES + 2) / 3) * 4) throw new IllegalArgumentException();
        byte[] bytes = UserAiData.unb64(data, false);
        // Bytes are wiped unless they end up owned by an accepted image.
        boolean owned = false;
        try {
          // The 16-byte minimum keeps the eight-byte signature checks below in bounds.
          if (bytes.length < 16 || bytes.length > MAX_BYTES || total + bytes.length > MAX_TOTAL) {
            throw new IllegalArgumentException();
          }
          boolean png = bytes[0] == (byte) 0x89 && bytes[1] == 0x50 && bytes[2] == 0x4e
              && bytes[3] == 0x47 && bytes[4] == 0x0d && bytes[5] == 0x0a
              && bytes[6] == 0x1a && bytes[7] == 0x0a;
          boolean jpeg = bytes[0] == (byte) 0xff && bytes[1] == (byte) 0xd8 && bytes[2] == (byte) 0xff;
          // PNG needs its full eight-byte signature and JPEG its first three bytes; a type that
          // doesn't match the declared one is rejected.
          if (!(mime.equals("image/png") ? png : jpeg)) throw new IllegalArgumentException();
          images.add(new Image(mime, bytes)); total += bytes.length;
          owned = true;
        } finally { if (!owned) Arrays.fill(bytes, (byte) 0); }
      }
      success = true; return images;
    } finally { if (!success) wipe(images); }
  }

  /**
   * Hashes one "mime:length:sha256" line per image in list order, so the same photos in another
   * order give a different fingerprint.
   */
  static String fingerprint(List<Image> images) throws Exception {
    StringBuilder records = new StringBuilder();
    for (Image image : images) records.append(image.mime).append(':')
        .append(image.bytes.length).append(':').append(image.sha256).append('\n');
    return DriveReaderProtocol.sha256(records.toString().getBytes(StandardCharsets.US_ASCII));
  }
  static void wipe(List<Image> images) { for (Image image : images) Arrays.fill(image.bytes, (byte) 0); }
  private DriveReaderInputs() {}
}
