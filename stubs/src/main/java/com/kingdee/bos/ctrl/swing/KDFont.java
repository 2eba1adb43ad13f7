package com.kingdee.bos.ctrl.swing;

import java.io.File;

/**
 * Stand-in for the platform's font support: the folder of its font files, set by the system
 * property "kdfont.dir" (default: a "kdfont" folder in the temporary folder, which may not exist).
 */
public class KDFont {
    private KDFont() {
    }

    public static String getFontFilesDir() {
        return System.getProperty("kdfont.dir", new File(System.getProperty("java.io.tmpdir"), "kdfont").getPath());
    }
}
