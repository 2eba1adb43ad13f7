/*
 * Pulls the file-service path out of an attachment download url.
 */
package kd.imsc.dmw.helper;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Attachments of the multi-import: their place in the attachment file service.
 */
public class MultiImpAttachmentHelper {

    /**
     * The name must follow "?" or "&", so a parameter such as "xpath=" is not matched; the value
     * runs to the next "&".
     */
    private static final Pattern PATH_PARAM = Pattern.compile("[?&]path=([^&]*)");

    private MultiImpAttachmentHelper() {
    }

    /**
     * The path in the file service of an attachment's download url: its "path" parameter, decoded.
     * A url without one is taken as the path itself.
     */
    public static String getAttachmentRelativePath(String url) {
        Matcher matcher = PATH_PARAM.matcher(url);
        // "dl?path=%2Fa%2Fb.xlsx&x=1" gives "/a/b.xlsx"; a "+" in the value decodes to a space.
        return matcher.find() ? URLDecoder.decode(matcher.group(1), StandardCharsets.UTF_8) : url;
    }
}
