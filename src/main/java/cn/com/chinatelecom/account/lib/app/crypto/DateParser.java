/*
 * Parses cookie and key dates in three fixed GMT forms and formats dates back to the compact key
 * form. It also hashes a phone number into a preference-key suffix and decodes Base64.
 */
package cn.com.chinatelecom.account.lib.app.crypto;

import android.text.TextUtils;
import android.util.Base64;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates in cookies and keys, Base64 text, and the per-number preference suffix.
 */
public class DateParser {

    /**
     * Tried in this order: cookie dates with spaces, cookie dates with dashes, then the compact
     * 14-digit key form.
     */
    private static final String[] FORMATS = {"EEE, dd MMM yyyy HH:mm:ss zzz", "EEE, dd-MMM-yyyy HH:mm:ss zzz", "yyyyMMddHHmmss"};

    /** A cookie expiry or key date; null when no known form fits. */
    public static Date parse(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        for (String format : FORMATS) {
            try {
                // A new formatter on each call, because SimpleDateFormat isn't thread-safe;
                // Locale.US lets English day and month names parse on any device locale.
                SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                // The first format that parses wins; parse reads from the start and may leave
                // trailing text unread.
                return sdf.parse(text.trim());
            } catch (Exception ignored) {
                // next format
            }
        }
        return null;
    }

    /** The key text of a date: yyyyMMddHHmmss in GMT. */
    public static String toKey(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(date);
    }

    /** "_" and the md5 of the number in hex, so that the number itself is not stored. */
    public static String toSuffix(String mobile) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(mobile.getBytes("UTF-8"));
            // The result is always 33 characters, "_" plus 32 hex digits; a null mobile gives "".
            return "_" + AppKeyProvider.hex(digest);
        } catch (Exception e) {
            return "";
        }
    }

    public static byte[] decode(String base64) {
        // Bad Base64 throws IllegalArgumentException to the caller.
        return Base64.decode(base64, Base64.NO_WRAP);
    }
}
