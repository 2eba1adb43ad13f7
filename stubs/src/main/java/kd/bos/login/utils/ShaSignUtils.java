package kd.bos.login.utils;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;

/**
 * Stand-in for the platform's signing helper: HMAC-SHA256 of a text with a key, as lower-case hex.
 */
public class ShaSignUtils {

    private ShaSignUtils() {
    }

    public static String HMACSHA256StrByKey(String data, String key) throws Exception {
        return new HmacUtils(HmacAlgorithms.HMAC_SHA_256, key).hmacHex(data);
    }
}
