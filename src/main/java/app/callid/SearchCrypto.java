package app.callid;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the number of a search for its receiver.
 */
public class SearchCrypto {
    /** The SDK's one key, which the receiver of the search shares. */
    static final byte[] KEY = "CallIdSearchKey1".getBytes();

    /**
     * Each message gets a fresh random 16-byte iv, the AES block size. The receiver needs it
     * alongside the ciphertext to decrypt.
     */
    public static byte[] generateIv() {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        return iv;
    }

    /**
     * @return the data under AES/CBC/PKCS5Padding with the SDK's key and the given iv
     */
    public static byte[] encrypt(byte[] data, byte[] iv) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            // Checked crypto failures become unchecked, so callers need no try block.
            throw new IllegalStateException(e);
        }
    }
}
