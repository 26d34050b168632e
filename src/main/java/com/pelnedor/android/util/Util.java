/*
 * Provides static helpers that the app's identity, storage and network code share. MD5 hex digests
 * feed the register/login signature and the per-install password. AES-GCM seals values kept in
 * shared preferences, with a key derived from the package name and the shared secret in
 * GameProperties. Every GET and form POST goes through request, open and readBody. readBody throws
 * on a non-2xx status, and post and get turn that or any other failure into null. getUUPW is
 * synchronized so that two threads cannot each create and store a different password.
 */
package com.pelnedor.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers for hashing, the stored secrets and the game server's HTTP calls.
 */
public final class Util {
    private static final String TAG = "Util";
    /**
     * Used for both connecting and reading, so a server that stops answering makes the call fail
     * after 15 seconds in that phase instead of hanging.
     */
    private static final int TIMEOUT_MS = 15000;
    /**
     * Nonce length in bytes for GCM; decryptString relies on the same value to split the IV off
     * the front of the decoded data.
     */
    private static final int IV_LENGTH = 12;

    private Util() {}

    /**
     * Lowercase hex MD5 of the UTF-8 bytes.
     */
    public static String md5(String text) {
        try {
            // MD5 always gives 16 bytes, so the hex string below is always 32 characters.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // "%02x" pads each byte to two digits, so a byte of 0x0a gives "0a" rather than
                // "a"; negative bytes print as their unsigned value.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // MD5 must exist on every Java platform, so this only rethrows a checked exception
            // that is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The signature posted with register and login; the server computes the same.
     */
    public static String calculateSignature(String uuid, String uupw, String secret) {
        // Plain concatenation with no separator, so the order uuid, uupw, secret must match the
        // server's own computation exactly.
        return md5(uuid + uupw + secret);
    }

    /**
     * AES-GCM with a key made from the package name and the game's shared secret. The result is
     * Base64 of the random IV followed by the cipher text.
     */
    public static String encryptString(Context context, String plain) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV on each call, so sealing the same text twice gives different
            // output; GCM must not reuse an IV under one key.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = cipher(context, Cipher.ENCRYPT_MODE, iv);
            byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // Layout is 12 IV bytes, then the cipher text with the 16-byte tag that doFinal
            // appends; e.g. the 11-byte "secret text" becomes 12 + 11 + 16 = 39 bytes before
            // Base64.
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
        } catch (Exception e) {
            throw new IllegalStateException("Cannot encrypt", e);
        }
    }

    public static String decryptString(Context context, String encrypted) {
        try {
            byte[] data = Base64.getDecoder().decode(encrypted);
            // The first IV_LENGTH bytes are the IV that encryptString wrote in front.
            Cipher cipher = cipher(context, Cipher.DECRYPT_MODE, Arrays.copyOf(data, IV_LENGTH));
            // Only the bytes after the IV are decrypted; doFinal checks the 128-bit tag first, so
            // altered or truncated data ends in IllegalStateException instead of wrong text.
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot decrypt", e);
        }
    }

    private static Cipher cipher(Context context, int mode, byte[] iv) throws Exception {
        // The key depends on both the package name and this property, so changing either makes
        // every previously stored value fail to decrypt.
        String secret = GameProperties.getInstance(context).getProperty(GameProperties.PROP_GAME_SHARED_SECRET, "");
        byte[] key = MessageDigest.getInstance("SHA-256")
                .digest((context.getPackageName() + secret).getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Only the first 16 of the 32 SHA-256 bytes are taken, giving an AES-128 key; the tag
        // length is 128 bits.
        cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }

    /**
     * The per-install password: made once, stored encrypted beside the uuid, the same afterwards.
     */
    public static synchronized String getUUPW(Context context) {
        String prefKey = GameProperties.getInstance(context).getProperty(GameProperties.PROP_USER_SHARED_PREF_KEY);
        SharedPreferences prefs = context.getSharedPreferences(prefKey, Context.MODE_PRIVATE);
        // The stored value is the encrypted form; an empty string means no password has been made
        // yet.
        String stored = prefs.getString("uupw", "");
        if (stored.length() > 0) {
            return decryptString(context, stored);
        }
        // MD5 of a random UUID string gives a 32-character hex password.
        String uupw = md5(UUID.randomUUID().toString());
        // commit writes synchronously, so the value is stored before it is returned; later calls
        // decrypt it and return the same password.
        prefs.edit().putString("uupw", encryptString(context, uupw)).commit();
        return uupw;
    }

    /**
     * Form-encoded UTF-8 POST. Returns the body, or null on any failure.
     */
    public static String post(Context context, String url, Map<String, String> params) {
        // encodeParams returns an empty string, not null, for a null or empty map, so request
        // always sends a POST here.
        return request(url, encodeParams(params));
    }

    /**
     * GET; the callers pass no params. Returns the body, or null.
     */
    public static String get(Context context, String url, Map<String, String> params) {
        // A null body is what makes request keep the default GET method.
        return request(url, null);
    }

    private static String encodeParams(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // Keys and values are URL-encoded and a null value is sent as empty; e.g. {a: "b
                // c"} becomes "a=b+c".
                sb.append(urlEncode(e.getKey())).append('=').append(urlEncode(e.getValue() == null ? "" : e.getValue()));
            }
        }
        return sb.toString();
    }

    private static String request(String url, String body) {
        HttpURLConnection conn = null;
        try {
            conn = open(url);
            if (body != null) {
                // The method and output flag must be set before getOutputStream, which opens the
                // connection.
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            // readBody checks the status first, so a 4xx or 5xx answer lands in the catch below
            // and gives null, like a network error.
            return new String(readBody(conn), StandardCharsets.UTF_8);
        } catch (Exception e) {
            LogUtil.e(TAG, "Request failed: " + url, e);
            return null;
        } finally {
            if (conn != null) {
                // Runs on success and failure alike; conn is still null only when open threw.
                conn.disconnect();
            }
        }
    }

    static HttpURLConnection open(String url) throws IOException {
        // openConnection does not connect yet; the timeouts apply once the caller first writes or
        // reads.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        return conn;
    }

    /**
     * The body of a 2xx answer; any other status throws.
     */
    static byte[] readBody(HttpURLConnection conn) throws IOException {
        int status = conn.getResponseCode();
        // Any status outside 200..299, e.g. 304 or 404, throws before the body is read.
        if (status < 200 || status >= 300) {
            throw new IOException("HTTP " + status + " for " + conn.getURL());
        }
        InputStream in = conn.getInputStream();
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            // Reads 8 KB at a time until end of stream, so the whole body is held in memory.
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return buffer.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Strips the char from both ends: trim("/web/start/", '/') gives "web/start".
     */
    public static String trim(String text, char c) {
        int start = 0;
        int end = text.length();
        // Both loops stop when start meets end, so text made only of c, e.g. trim("///", '/'),
        // gives "" rather than failing.
        while (start < end && text.charAt(start) == c) {
            start++;
        }
        while (end > start && text.charAt(end - 1) == c) {
            end--;
        }
        return text.substring(start, end);
    }

    /**
     * The last path segment: "sound/bgm/title.mp3" gives "title.mp3".
     */
    public static String getFileNameFromPath(String path) {
        // With no slash lastIndexOf is -1 and the whole path comes back; a trailing slash gives
        // "".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static String urlEncode(String text) {
        try {
            // UTF-8 is always supported, so the catch only answers the checked exception; spaces
            // become "+".
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
