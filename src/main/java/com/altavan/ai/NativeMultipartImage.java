/*
 * Extracts the single image from a one-part multipart/form-data upload and checks whether the
 * bytes begin like a HEIF file. image validates the boundary, the framing and the part headers,
 * then returns the bytes between the headers and the closing delimiter. genuineHeif inspects only
 * the leading ftyp box.
 */
package com.altavan.ai;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class NativeMultipartImage {
  static final int MAX_IMAGE = 30_000_000;
  /**
   * Allows 512000 bytes beyond MAX_IMAGE for the boundary lines and part headers.
   */
  static final int MAX_BODY = 30_512_000;

  static byte[] image(String contentType, byte[] body) throws IOException {
    if (contentType == null || contentType.length() > 256 ||
        !contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data;"))
      throw new IOException("Upload one HEIF photo.");
    Matcher boundaryLine = Pattern.compile(
        "(?i)^multipart/form-data;\\s*boundary=(?:\"([A-Za-z0-9'()+_,./:=?-]{1,70})\"|([A-Za-z0-9'()+_,./:=?-]{1,70}))$")
        .matcher(contentType);
    if (!boundaryLine.matches()) throw new IOException("Invalid photo upload boundary.");
    // Group 1 is the quoted form and group 2 the bare form. Only one of them matches.
    String boundary = boundaryLine.group(1) == null ? boundaryLine.group(2) : boundaryLine.group(1);
    byte[] first = ("--" + boundary + "\r\n").getBytes(StandardCharsets.US_ASCII);
    byte[] separator = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII);
    // Accepts a closing delimiter with or without a final CRLF. For boundary "abc",
    // "\r\n--abc--\r\n" (11 bytes) is tried first, then "\r\n--abc--" (9 bytes).
    if (!at(body, separator, body.length - separator.length)) {
      separator = ("\r\n--" + boundary + "--").getBytes(StandardCharsets.US_ASCII);
    }
    if (body.length > MAX_BODY || body.length < first.length + separator.length ||
        !at(body, first, 0) || !at(body, separator, body.length - separator.length))
      throw new IOException("Invalid or oversized photo upload.");
    // Headers must end within the first 8192 bytes.
    int headerEnd = find(body, "\r\n\r\n".getBytes(StandardCharsets.US_ASCII), first.length,
        Math.min(body.length, 8192));
    if (headerEnd < 0) throw new IOException("Invalid photo upload headers.");
    String headerText = new String(body, first.length, headerEnd - first.length, StandardCharsets.ISO_8859_1);
    Map<String, String> headers = new HashMap<>();
    for (String line : headerText.split("\r\n", -1)) {
      int colon = line.indexOf(':');
      if (colon < 1) throw new IOException("Invalid photo upload header.");
      String name = line.substring(0, colon);
      String value = line.substring(colon + 1);
      // Names are lowercased, so repeating a header in any case is rejected.
      if (!LanHttpFraming.headerName(name) || !LanHttpFraming.headerValue(value) ||
          headers.put(name.toLowerCase(Locale.ROOT), value.trim()) != null)
        throw new IOException("Invalid photo upload header.");
    }
    String disposition = headers.get("content-disposition");
    if (disposition == null || !disposition.matches("form-data;\\s*name=\"image\";\\s*filename=\"[^\"\\r\\n]{0,1024}\""))
      throw new IOException("Upload exactly one image field.");
    for (String name : headers.keySet())
      if (!name.equals("content-disposition") && !name.equals("content-type"))
        throw new IOException("Unexpected photo upload header.");
    int imageStart = headerEnd + 4;
    int imageEnd = body.length - separator.length;
    // Finding "\r\n--" plus the boundary inside the image range means a second part, which is
    // rejected.
    if (imageEnd <= imageStart || imageEnd - imageStart > MAX_IMAGE ||
        find(body, ("\r\n--" + boundary).getBytes(StandardCharsets.US_ASCII), imageStart, imageEnd) >= 0)
      throw new IOException("Upload exactly one photo, up to 30 MB.");
    return Arrays.copyOfRange(body, imageStart, imageEnd);
  }

  static boolean genuineHeif(byte[] bytes) {
    // The first box must be of type ftyp at offsets 4 to 7.
    if (bytes.length < 16 || bytes[4] != 'f' || bytes[5] != 't' ||
        bytes[6] != 'y' || bytes[7] != 'p') return false;
    // The big-endian box size is taken from bytes 0 to 3.
    long size = ((long) (bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16) |
        ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff);
    // The box must fit in the buffer and in the first 4096 bytes.
    if (size < 16 || size > Math.min(bytes.length, 4096)) return false;
    Set<String> acceptable = new HashSet<>(Arrays.asList(
        "heic", "heix", "hevc", "hevx", "heim", "heis", "hevm", "hevs", "mif1", "msf1"));
    if (acceptable.contains(new String(bytes, 8, 4, StandardCharsets.US_ASCII))) return true;
    // Compatible brands follow at offset 16 in 4-byte steps. With size 24, offsets 16 and 20 are
    // checked.
    for (int offset = 16; offset + 4 <= size; offset += 4)
      if (acceptable.contains(new String(bytes, offset, 4, StandardCharsets.US_ASCII))) return true;
    return false;
  }

  private static boolean at(byte[] body, byte[] expected, int offset) {
    // A negative offset or one past the end gives false, so callers need no bounds check of their
    // own.
    if (offset < 0 || expected.length + offset > body.length) return false;
    for (int index = 0; index < expected.length; index++)
      if (body[offset + index] != expected[index]) return false;
    return true;
  }

  private static int find(byte[] body, byte[] expected, int start, int end) {
    // end is exclusive for the whole match, so a match must finish at or before end.
    for (int index = start; index + expected.length <= end; index++)
      if (at(body, expected, index)) return index;
    return -1;
  }
}
