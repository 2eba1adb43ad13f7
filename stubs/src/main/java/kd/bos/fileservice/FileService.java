package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the platform's file service: files are kept under a folder on disk, by their path
 * (a relative path such as {@code /tenant/account/app/form/uuid/name.xlsx}).
 */
public class FileService {
    private final Path root;

    FileService(Path root) {
        this.root = root;
    }

    /** Stores the item's content at its path and returns the path. */
    public String upload(FileItem item) {
        try {
            Path file = file(item.getPath());
            Files.createDirectories(file.getParent());
            Files.copy(item.getInputStream(), file, StandardCopyOption.REPLACE_EXISTING);
            return item.getPath();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void download(String path, OutputStream out, String userAgent) {
        try {
            Files.copy(file(path), out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public InputStream getInputStream(String path) {
        try {
            return Files.newInputStream(file(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Path file(String path) {
        Path file = root.resolve(path.replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(root)) {
            throw new IllegalArgumentException("Path outside the file store: " + path);
        }
        return file;
    }
}
