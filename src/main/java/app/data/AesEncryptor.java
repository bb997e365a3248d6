/*
 * Encrypts a string with AES in CBC mode with PKCS5 padding and returns the ciphertext as Base64
 * text through Base64Encoder. encrypt builds a 16-byte key from the key string with makeKeySpec,
 * initialises a new Cipher with the fixed IV on every call, and encodes the doFinal output.
 * encryptWithDefaultKey only supplies a built-in key string to encrypt.
 */
package app.data;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesEncryptor {
    private static final String IV = "0102030405060708";

    public static String encrypt(final String keyStr, final String value)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        final SecretKeySpec key = makeKeySpec(keyStr);

        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The 16-character IV string gives the 16 bytes that CBC needs for AES. A new Cipher per
        // call means calls share no cipher state.
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(IV.getBytes()));
        final byte[] encrypted = cipher.doFinal(value.getBytes());

        return Base64Encoder.encode(encrypted);
    }

    public static String encryptWithDefaultKey(final String value)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        final String keyStr = "YOUR_AES_KEY";
        return encrypt(keyStr, value);
    }

    private static SecretKeySpec makeKeySpec(final String keyStr) {
        final byte[] keyBytes = keyStr.getBytes();
        // Copies key bytes into a zero-filled 16-byte array, so the key is always AES-128. For
        // example, a 5-byte string gives 5 bytes followed by 11 zeros, and bytes past the
        // sixteenth are dropped.
        final byte[] key = new byte[16];
        for (int i = 0; i < keyBytes.length && i < key.length; i++) {
            key[i] = keyBytes[i];
        }

        return new SecretKeySpec(key, "AES");
    }
}
