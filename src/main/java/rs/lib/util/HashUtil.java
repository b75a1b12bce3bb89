package rs.lib.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import kotlin.text.Charsets;

/**
 * Singleton that returns the MD5 of a string's UTF-8 bytes as lowercase hex, two characters per
 * digest byte.
 */
public final class HashUtil {

  public static final HashUtil instance = new HashUtil();

  public final String md5Hex(String s) {
    try {
      MessageDigest aMessageDigest = MessageDigest.getInstance("MD5");
      byte[] stringBytes = s.getBytes(Charsets.UTF_8);
      aMessageDigest.update(stringBytes);
      byte[] digestBytes = aMessageDigest.digest();
      StringBuilder hexString = new StringBuilder();

      for(int i = 0; i < digestBytes.length; ++i) {
        byte b = digestBytes[i];
        // Masking with 255 turns the signed byte into 0-255, so -1 becomes ff rather than
        // ffffffff.
        String h = Integer.toHexString(255 & b);

        // Pads single digits, e.g. 0x0a gives a and then 0a, keeping every byte at two characters.
        while(h.length() < 2) {
          h = "0" + h;
        }

        hexString.append(h);
      }

      return hexString.toString();
    } catch (NoSuchAlgorithmException e) {
      // Rethrown unchecked, so callers need not catch the checked exception.
      throw sneakyThrow(e);
    }
  }

  // Rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  private HashUtil() {
  }
}
