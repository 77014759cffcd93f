package com.dorlalix.voice.common;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Authenticated encryption of voice datagram bodies: AES-GCM under the raw 32-byte session
 * secret, a fresh 12-byte IV per packet and a 16-byte tag appended to the ciphertext.
 */
public final class VoiceCrypto {

    public static final int SECRET_BYTES = 32;
    public static final int IV_BYTES = 12;
    /**
     * A 128-bit tag is 16 bytes, so ciphertext is always input length plus 16.
     */
    private static final int TAG_BITS = 128;

    /**
     * One shared SecureRandom serves every thread.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private VoiceCrypto() {
        // static utility
    }

    /** A new random per-session secret. */
    public static byte[] newSecret() {
        byte[] secret = new byte[SECRET_BYTES];
        RANDOM.nextBytes(secret);
        return secret;
    }

    /** A new random IV; never reuse one under the same secret. */
    public static byte[] newIv() {
        byte[] iv = new byte[IV_BYTES];
        RANDOM.nextBytes(iv);
        return iv;
    }

    /** Encrypts {@code len} bytes of {@code data} from {@code off}; returns ciphertext plus tag. */
    public static byte[] encrypt(byte[] key, byte[] iv, byte[] data, int off, int len)
            throws GeneralSecurityException {
        // For example, 960 bytes in give 976 bytes out: 960 of ciphertext plus the 16-byte tag.
        return cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(data, off, len);
    }

    /** Decrypts and authenticates; throws on a wrong key or any changed byte. */
    public static byte[] decrypt(byte[] key, byte[] iv, byte[] data, int off, int len)
            throws GeneralSecurityException {
        // len must include the trailing 16-byte tag; shorter input fails authentication.
        return cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(data, off, len);
    }

    private static Cipher cipher(int mode, byte[] key, byte[] iv) throws GeneralSecurityException {
        // A new Cipher per call, because Cipher instances are not thread-safe and GCM refuses to
        // encrypt twice with the same key and IV on one instance.
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // AES accepts 16, 24 or 32-byte keys; newSecret always yields 32, which is AES-256.
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
        return cipher;
    }
}
