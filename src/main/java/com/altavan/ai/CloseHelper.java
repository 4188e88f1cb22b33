/*
 * Releases a resource according to its runtime type, tried in order, so anything that is
 * AutoCloseable is closed there and never reaches the later branches. Executors go through
 * ExecutorCloser, TypedArray is recycled and the media objects are released; any other type goes
 * to ThrowHelper.fail, which throws.
 */
package com.altavan.ai;

import android.content.res.TypedArray;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;

import java.util.concurrent.ExecutorService;

public final class CloseHelper {
  public static void close(Object resource) throws Exception {
    if (resource instanceof AutoCloseable) ((AutoCloseable) resource).close();
    else if (resource instanceof ExecutorService) ExecutorCloser.close((ExecutorService) resource);
    else if (resource instanceof TypedArray) ((TypedArray) resource).recycle();
    else if (resource instanceof MediaMetadataRetriever) ((MediaMetadataRetriever) resource).release();
    else if (resource instanceof MediaDrm) ((MediaDrm) resource).release();
    else ThrowHelper.fail(resource);
  }
}
