/*
 * Decrypts DES data, given as raw bytes or as a hex string, with a key built from a string. The
 * constructor builds an 8-byte key with makeKey and initialises one decrypting Cipher kept for the
 * object's lifetime. decryptHex turns hex into bytes with hexToBytes, passes them to decrypt, and
 * converts the plaintext back with the platform charset.
 */
package app.data;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES解密
 */
public class SecretLoader {
    private static String DEFAULT_KEY = "YOUR_DES_KEY";

    private Cipher encryptor = null;
    private Cipher decryptor = null;

    public SecretLoader() throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        this(DEFAULT_KEY);
    }

    public SecretLoader(final String key) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        final Key decryptKey = makeKey(key.getBytes());
        decryptor = Cipher.getInstance("DES");
        decryptor.init(Cipher.DECRYPT_MODE, decryptKey);
    }

    private Key makeKey(final byte[] keyBytes) {
        // Copies at most 8 key bytes into a zero-filled array. A 12-byte string keeps its first 8
        // bytes, and a 3-byte one is followed by 5 zero bytes.
        final byte[] key = new byte[8];
        for (int i = 0; i < keyBytes.length && i < key.length; i++) {
            key[i] = keyBytes[i];
        }
        return new SecretKeySpec(key, "DES");
    }

    public static byte[] hexToBytes(final String hex) {
        final byte[] source = hex.getBytes();
        final int bytelen = source.length;
        final byte[] result = new byte[bytelen / 2];
        // Each pair of characters is parsed as one base-16 byte: "7f" gives 127, and "ff" gives
        // 255, which the cast turns into -1. The input must have an even length, or the last lone
        // character makes new String(source, i, 2) throw.
        for (int i = 0; i < bytelen; i += 2) {
            final String tmp = new String(source, i, 2);
            result[i / 2] = (byte) Integer.parseInt(tmp, 16);
        }

        return result;
    }

    public String decryptHex(final String source) throws BadPaddingException, IllegalBlockSizeException {
        return new String(decrypt(hexToBytes(source)));
    }

    public byte[] decrypt(final byte[] source) throws BadPaddingException, IllegalBlockSizeException {
        // doFinal resets the cipher after each call, so the one decryptor can be reused, though a
        // Cipher is not thread-safe. A wrong key or corrupt input usually surfaces as
        // BadPaddingException.
        return decryptor.doFinal(source);
    }
}
