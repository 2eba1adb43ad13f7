package kd.bos.dataentity.resource;

/**
 * Stand-in for the platform's resource manager: no language packs here, so a text is its own
 * translation, formatted with its arguments when there are any.
 */
public class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
