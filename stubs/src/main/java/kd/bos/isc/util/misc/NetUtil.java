package kd.bos.isc.util.misc;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;

/**
 * Stand-in for the integration service's network helper: this machine's address, and an HTTP GET
 * whose body is read as text.
 */
public class NetUtil {

    private NetUtil() {
    }

    public static String getLocalAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }

    public static String httpRead(String url, String charset) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), Charset.forName(charset));
        }
    }
}
