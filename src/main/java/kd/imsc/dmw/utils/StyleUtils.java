/*
 * Sends style changes to a page control as control metadata. Each empty value is left out, so only
 * the styles given are changed.
 */
package kd.imsc.dmw.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;

/**
 * Styles of a page's controls.
 */
public class StyleUtils {

    private StyleUtils() {
    }

    /**
     * Sets a control's background colour, font size and text colour; an empty one is left as it
     * is.
     */
    public static void setContainerStyle(IFormView view, String key, String backColor, String fontSize,
                                         String foreColor) {
        // The keys "bc", "fs" and "fc" take backColor, fontSize and foreColor in that order. With
        // all three empty, an empty map is still sent.
        Map<String, Object> style = new HashMap<>(3);
        putIfNotEmpty(style, "bc", backColor);
        putIfNotEmpty(style, "fs", fontSize);
        putIfNotEmpty(style, "fc", foreColor);
        view.updateControlMetadata(key, style);
    }

    private static void putIfNotEmpty(Map<String, Object> style, String key, String value) {
        if (StringUtil.isNotEmpty(value)) {
            style.put(key, value);
        }
    }
}
