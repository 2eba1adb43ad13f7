package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.url.UrlService;

/**
 * Stand-in for the platform's temporary file cache: a file saved here gets a download URL
 * ({@code <domain>/tempfile/download.do?id=<id>&name=<name>}) and is kept in a temp folder (or
 * the folder of the system property {@code platform.tempfiles.dir}); the timeout is not enforced.
 */
public class TempFileCache {
    private final Path root = FileServiceFactory.folder("platform.tempfiles.dir", "tempfiles");

    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        String id = UUID.randomUUID().toString().replace("-", "");
        try {
            Files.copy(in, root.resolve(id), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return UrlService.getDomainContextUrl() + "/tempfile/download.do?id=" + id + "&name="
                + URLEncoder.encode(name, StandardCharsets.UTF_8);
    }

    public String saveAsUrl(String name, byte[] content, int timeoutSeconds) {
        return saveAsUrl(name, new ByteArrayInputStream(content), timeoutSeconds);
    }

    public InputStream getInputStream(String url) {
        try {
            return Files.newInputStream(root.resolve(param(url, "id")));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String param(String url, String name) {
        for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        throw new IllegalArgumentException("Not a temp file URL: " + url);
    }
}
