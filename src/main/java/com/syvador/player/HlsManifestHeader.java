/*
 * Tests whether a buffer begins like an HLS playlist, skipping an optional UTF-8 byte-order mark
 * and leading whitespace before requiring "#EXTM3U" plus a line break.
 */
package com.syvador.player;

public final class HlsManifestHeader {
  private static final String SIGNATURE = "#EXTM3U";

  private HlsManifestHeader() {}

  public static boolean matches(byte[] data, int length) {
    int offset = 0;
    if (length >= 3
        && (data[0] & 0xff) == 0xef
        && (data[1] & 0xff) == 0xbb
        && (data[2] & 0xff) == 0xbf) {
      offset = 3;
    }
    while (offset < length) {
      byte value = data[offset];
      if (value != ' ' && value != '\t' && value != '\r' && value != '\n') {
        break;
      }
      offset++;
    }
    // One byte past the signature is required so the line-break check stays within length.
    if (length - offset < SIGNATURE.length() + 1) {
      return false;
    }
    for (int index = 0; index < SIGNATURE.length(); index++) {
      if (data[offset + index] != SIGNATURE.charAt(index)) {
        return false;
      }
    }
    byte after = data[offset + SIGNATURE.length()];
    return after == '\r' || after == '\n';
  }
}
