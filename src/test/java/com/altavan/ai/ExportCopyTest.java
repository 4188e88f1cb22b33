/*
 * Checks ExportCopy.copy, which copies a staged file into an output stream while asking a supplier
 * whether the export is still current. It also checks that the copy fails on a null destination
 * and on a source that changes during the copy.
 */
package com.altavan.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;

/** The copy into the picked document stops when the export is no longer current and reports a short copy. */
public class ExportCopyTest {
  @Test public void copyStopsOnceTheExportIsNoLongerCurrent() throws Exception {
    File source = File.createTempFile("export", ".tmp");
    Files.write(source.toPath(), new byte[200_000]);
    AtomicInteger checks = new AtomicInteger();
    boolean[] closed = new boolean[1];
    ByteArrayOutputStream destination = new ByteArrayOutputStream() {
      @Override public void close() { closed[0] = true; }
    };
    try {
      // The supplier answers true once and then false: one 65536-byte block of the 200000 staged
      // bytes is written before the second check stops the copy with InterruptedIOException.
      ExportCopy.copy(source, destination, () -> checks.incrementAndGet() < 2);
      fail();
    } catch (InterruptedIOException expected) { }
    assertEquals(65_536, destination.size());
    // The destination is closed even though the copy failed.
    assertTrue(closed[0]);
    try { ExportCopy.copy(source, null, () -> true); fail(); } catch (java.io.IOException expected) { }
    // A staged file that grows after the copy began is not reported as saved.
    checks.set(0);
    try {
      ExportCopy.copy(source, new ByteArrayOutputStream(), () -> {
        // The first check appends one byte, so the file no longer has the length it had when the
        // copy began.
        if (checks.incrementAndGet() == 1) {
          try { Files.write(source.toPath(), new byte[1], StandardOpenOption.APPEND); } catch (Exception e) { throw new AssertionError(e); }
        }
        return true;
      });
      fail();
    } catch (java.io.IOException expected) {
      assertEquals("The export was not copied completely.", expected.getMessage());
    }
    source.delete();
  }
}
