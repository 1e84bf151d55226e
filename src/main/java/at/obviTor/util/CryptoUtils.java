package at.obviTor.util;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * verschlüsselt das Passwort, das JDlgAuth in config/settings/auth.conf ablegt
 * (AES-CBC mit eingebautem Schlüssel, der zufällige IV steht vor dem Chiffrat)
 */
public class CryptoUtils {

  private static final String KEY = "1092cd8f19c64b427a35c08ef26b9e31";

  public static byte[] encrypt(byte[] plain) throws Exception {
    byte[] iv = new byte[16];
    new SecureRandom().nextBytes(iv);
    byte[] enc = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(plain);
    byte[] out = Arrays.copyOf(iv, 16 + enc.length);
    System.arraycopy(enc, 0, out, 16, enc.length);
    return out;
  }

  public static byte[] decrypt(byte[] data) throws Exception {
    // JDlgAuth writes an empty line for an empty password.
    if (data.length == 0)
      return data;
    return cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(data, 16)).doFinal(data, 16, data.length - 16);
  }

  private static Cipher cipher(int mode, byte[] iv) throws Exception {
    Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
    c.init(mode, new SecretKeySpec(HexFormat.of().parseHex(KEY), "AES"), new IvParameterSpec(iv));
    return c;
  }
}
