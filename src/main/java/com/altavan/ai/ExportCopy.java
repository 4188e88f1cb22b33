/*
 * Copies a staged export file into the stream of the document the user picked. The copy runs in
 * 64 KiB chunks and asks the caller's Current check before each one, so a cancelled or replaced
 * export stops instead of finishing into the old document. It then requires exactly the staged
 * file's length to have been written, flushes, syncs the descriptor when the stream is backed by
 * one, and always closes the destination. Any failure throws, and the caller treats the document
 * as incomplete.
 */
package com.altavan.ai;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

final class ExportCopy {
    interface Current { boolean valid(); }

    static void copy(File source, OutputStream destination, Current current) throws Exception {
        // ContentResolver.openOutputStream may return null when the provider cannot open the
        // document.
        if (destination == null) throw new IOException("The chosen document could not be opened.");
        try (OutputStream output = destination; InputStream input = new FileInputStream(source)) {
            long expected = source.length(), copied = 0;
            byte[] buffer = new byte[64 * 1024];
            while (true) {
                // Checked once more before the end-of-file read, so a cancel after the last chunk
                // still counts.
                if (!current.valid()) throw new InterruptedIOException("The export was cancelled.");
                int count = input.read(buffer);
                if (count < 0) break;
                output.write(buffer, 0, count);
                copied += count;
            }
            if (copied != expected) throw new IOException("The export was not copied completely.");
            output.flush();
            // Document streams from a ContentResolver are FileOutputStreams over the provider's
            // descriptor, so the bytes reach storage before the user is told the file is saved.
            if (output instanceof FileOutputStream) ((FileOutputStream) output).getFD().sync();
        }
    }

    private ExportCopy() { }
}
