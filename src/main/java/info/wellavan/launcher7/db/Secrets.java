/*
 * Encrypts a string to bytes and back with AES in CBC mode with PKCS5 padding, using key bytes
 * supplied by an IRandomBuffer and one fixed IV. Decryption only yields the text when it gets the
 * same key bytes that encrypted it; both methods log and return null when the cipher fails.
 */
package info.wellavan.launcher7.db;

import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Secrets {

  /**
   * Shared by both methods; CBC with AES needs exactly 16 bytes here.
   */
  static byte iv[] = new byte[] {1,1,2,4,7,13,24,44,44,24,13,7,4,2,1,1};
  
  public static byte[] encrypt(IRandomBuffer context, String string) {
    // The key is built outside the try, so a null buffer throws out of the method instead of
    // returning null; a buffer that is not 16, 24 or 32 bytes long fails in cipher.init and yields
    // null.
    byte[] keydata = context.getRandomBuffer();
    SecretKey key = new SecretKeySpec(keydata, "AES");
    byte[] result = null;
    try {
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      IvParameterSpec param = new IvParameterSpec(iv);
      cipher.init(Cipher.ENCRYPT_MODE, key, param);
      // Padding always adds at least one byte and rounds up to a multiple of 16: 5 ASCII
      // characters give 16 bytes, 16 give 32.
      result = cipher.doFinal(string.getBytes("UTF-8"));
    } catch (Exception e) {
      Log.e("gllauncher", "encrypt() failed.", e);
    }
    return result;
  }
  
  public static String decrypt(IRandomBuffer context, byte[] data) {
    byte[] keydata = context.getRandomBuffer();
    SecretKey key = new SecretKeySpec(keydata, "AES");
    String result = null;
    try {
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      IvParameterSpec param = new IvParameterSpec(iv);
      cipher.init(Cipher.DECRYPT_MODE, key, param);
      result = new String(cipher.doFinal(data),"UTF-8");
    } catch (Exception e) {
      Log.e("gllauncher", "encrypt() failed.", e);
    }
    return result;
  }
}
