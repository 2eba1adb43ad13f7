package kd.bos.fileservice;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the platform's file service factory: one attachment file service over the folder
 * named by the system property {@code platform.files.dir}, or a new temp folder.
 */
public class FileServiceFactory {
    private static FileService attachmentFileService;

    private FileServiceFactory() {
    }

    public static synchronized FileService getAttachmentFileService() {
        if (attachmentFileService == null) {
            attachmentFileService = new FileService(folder("platform.files.dir", "attachments"));
        }
        return attachmentFileService;
    }

    /** The folder of the system property, or a new temp folder with the prefix. */
    public static Path folder(String property, String prefix) {
        try {
            String dir = System.getProperty(property);
            Path path = dir == null ? Files.createTempDirectory(prefix) : Files.createDirectories(Paths.get(dir));
            return path.toAbsolutePath().normalize();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
