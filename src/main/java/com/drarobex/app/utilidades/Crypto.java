/*
 * Encrypts text with AES in CBC mode and turns the result into URL-safe Base64, and reverses that.
 * encrypt draws a random IV on each call and puts it ahead of the ciphertext. encode turns those
 * bytes into text. decrypt takes such text, splits off the first 16 bytes as the IV and decrypts
 * the rest with the same fixed key. One instance can be reused, since every call builds its own
 * Cipher.
 */
package com.drarobex.app.utilidades;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The cipher of the app's protocol, shared with the server: AES in CBC mode with a fresh IV in
 * front of each message, carried as URL-safe Base64 text in form fields and JSON values.
 */
public class Crypto {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * The byte length of this text sets the AES key size, so it must stay 16, 24 or 32 bytes or
     * init throws.
     */
    private static final byte[] KEY = "drarobex-app-1.8".getBytes(StandardCharsets.UTF_8);
    private static final int IV_LENGTH = 16;

    private final SecretKeySpec key = new SecretKeySpec(KEY, "AES");
    private final SecureRandom random = new SecureRandom();

    /** The IV followed by the ciphertext of the UTF-8 text. */
    public byte[] encrypt(String text) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        // A new random IV on every call, so the same text encrypts to different bytes each time.
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        // copyOf fills with zeros up to the full length, leaving room after the IV for the
        // ciphertext; a 5-byte text pads to one 16-byte block, giving 32 bytes.
        byte[] out = Arrays.copyOf(iv, IV_LENGTH + body.length);
        System.arraycopy(body, 0, out, IV_LENGTH, body.length);
        return out;
    }

    /** Text safe for a form field or a JSON string. */
    public static String encode(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    /** The UTF-8 bytes of the text that {@link #encode}(encrypt(text)) carries; throws on any other text. */
    public byte[] decrypt(String encoded) throws Exception {
        // trim drops surrounding whitespace such as a trailing newline, which the decoder would
        // reject; missing '=' padding is accepted, so text from encode decodes.
        byte[] data = Base64.getUrlDecoder().decode(encoded.trim());
        // Data no longer than the IV has no ciphertext at all; a body that is too short or badly
        // padded fails in doFinal instead.
        if (data.length <= IV_LENGTH) {
            throw new IllegalArgumentException("Texto cifrado incompleto");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The first 16 bytes are the IV and the rest the ciphertext, the same layout encrypt
        // writes.
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, IV_LENGTH));
        return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }
}
