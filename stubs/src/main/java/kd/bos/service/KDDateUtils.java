package kd.bos.service;

import java.util.Date;

/**
 * Stand-in for the platform's date helper: the server's current time.
 */
public class KDDateUtils {

    private KDDateUtils() {
    }

    public static Date now() {
        return new Date();
    }
}
