package kd.bos.util;

/**
 * Stand-in for the platform's file name helper: the storage path of an attachment.
 */
public class FileNameUtils {

    private FileNameUtils() {
    }

    public static String getAttachmentFileName(String tenantId, String accountId, String appId, String formId,
            String uuid, String fileName) {
        return "/" + String.join("/", tenantId, accountId, appId, formId, uuid, fileName);
    }
}
