/*
 * An empty subclass of FileProvider, inheriting its behavior unchanged.
 */
package com.altavan.ai;

import androidx.core.content.FileProvider;

public final class NativeUpdateFileProvider extends FileProvider {
}
