/*
 * Encrypts strings with AES and Base64, and swaps the Base64 characters '=', '+' and '/' for
 * others and back. Login uses encryptWithDefaultKey followed by transformUrlSafe(true, ...).
 */
package com.app.share;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import android.util.Base64;

public class CryptoUtil {
    /**
     * 默认AES加密密码
     */
    public static String defaultKey = "REPLACE_WITH_KEY";

    /**
     * 根据默认密码AES加密
     *
     * @param content 需要加密内容
     * @return 加密内容
     */
    public static String encryptWithDefaultKey(String content) {
        return encryptAes(content, defaultKey);
    }

    /**
     * AES加密
     *
     * @param content 需要加密内容
     * @param key     加密密码
     * @return 加密内容
     */
    public static String encryptAes(String content, String key) {
        // A null content or key returns null rather than throwing.
        if (content == null || key == null) {
            return null;
        }
        try {
            // ECB uses no IV, so the same content and key always produce the same ciphertext.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            byte[] raw = key.getBytes("utf-8");
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            byte[] encrypted = cipher.doFinal(content.getBytes("utf-8"));

            // NO_WRAP yields one line with no trailing newline.
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String transformUrlSafe(boolean isEncode, String value) {
        return transformUrlSafe(isEncode, value, false);
    }

    /**
     * Encoding maps '=' to '_', '+' to '@', and '/' to '#' (or '~' when isAlt); decoding reverses
     * this. For example, "ab+/=" encodes to "ab@#_". None of the replacement characters occur in
     * Base64, so a round trip is exact.
     */
    public static String transformUrlSafe(boolean isEncode, String value, boolean isAlt) {
        if (isEncode) {
            value = value.replaceAll("=", "_").replaceAll("\\+", "@");
        } else {
            value = value.replaceAll("_", "=").replaceAll("@", "+");
        }
        if (isAlt) {
            if (isEncode) {
                value = value.replaceAll("/", "~");
            } else {
                value = value.replaceAll("~", "/");
            }
        } else {
            if (isEncode) {
                value = value.replaceAll("/", "#");
            } else {
                value = value.replaceAll("#", "/");
            }
        }
        return value;
    }
}
