package kd.bos.portal.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.commons.io.FileUtils;

/**
 * Stand-in for the platform's portal helper: deletes a file or a folder with all it holds.
 */
public class AppUtils {

    private AppUtils() {
    }

    public static void deleteKd(File file) {
        try {
            FileUtils.forceDelete(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
