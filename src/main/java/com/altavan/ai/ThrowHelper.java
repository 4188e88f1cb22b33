/*
 * Always throws IllegalArgumentException, whatever resource is passed.
 */
package com.altavan.ai;

public final class ThrowHelper {
  public static void fail(Object resource) {
    throw new IllegalArgumentException();
  }
}
