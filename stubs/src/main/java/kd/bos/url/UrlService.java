package kd.bos.url;

/**
 * Stand-in for the platform's URL service: the address this server is reached at, from the
 * system property {@code platform.domain.url} (default {@code http://localhost:8080/ierp}).
 */
public class UrlService {

    private UrlService() {
    }

    public static String getDomainContextUrl() {
        return System.getProperty("platform.domain.url", "http://localhost:8080/ierp");
    }
}
