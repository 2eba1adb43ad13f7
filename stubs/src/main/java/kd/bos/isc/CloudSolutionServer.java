package kd.bos.isc;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;

/**
 * Stand-in for the integration service's cloud solution API, a server on the vendor's cloud that
 * can't be had here: a JDK HTTP server on loopback answering GET {@value #PATH} under its
 * {@link #getUrl()}, which the registered app's data names (res_pub_thirdapp_apply.targeturl). It keeps the apps
 * (number and secret key) and the solution rows it is given. A request must carry the signature
 * headers: appId of a known app, timestamp, signatureNonce and signature, the HMAC-SHA256 (hex) by
 * the app's key of the query string ("name=value" of each header that "parameters" names, joined
 * by '&') followed by timestamp and nonce; else the answer's message tells the authentication is
 * wrong. The rows are answered by page (headers pageNo from 1, pageSize):
 * {"data": {"rows": [...], "totalCount": n, "lastPage": true|false}}.
 */
public class CloudSolutionServer implements AutoCloseable {
    public static final String PATH = "/kapi/v2/kdec/iscb/isc_solution_center/query_solution_list_portal";

    private final HttpServer server;
    private final Map<String, String> appKeys = new ConcurrentHashMap<>();
    private final List<Map<String, Object>> solutions = new CopyOnWriteArrayList<>();
    private final List<Integer> pagesAsked = new CopyOnWriteArrayList<>();

    private CloudSolutionServer(HttpServer server) {
        this.server = server;
    }

    /** Starts a server on a free loopback port. */
    public static CloudSolutionServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        CloudSolutionServer api = new CloudSolutionServer(http);
        http.createContext(PATH, api::handle);
        http.start();
        return api;
    }

    /** The server's address, as a registered app's targeturl holds it. */
    public String getUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    /** An app allowed to call, with the key its requests are signed with. */
    public void addApp(String number, String key) {
        appKeys.put(number, key);
    }

    /** A solution row (id, number, name, group_name, version, key_words, modifytime). */
    public void addSolution(Map<String, Object> row) {
        solutions.add(row);
    }

    /** The page numbers of the signed requests answered, in order. */
    public List<Integer> getPagesAsked() {
        return pagesAsked;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Headers headers = exchange.getRequestHeaders();
        Map<String, Object> answer = new LinkedHashMap<>();
        if (!signed(headers)) {
            answer.put("message", "认证信息不正确");
        } else {
            int pageNo = Integer.parseInt(headers.getFirst("pageNo"));
            int pageSize = Integer.parseInt(headers.getFirst("pageSize"));
            pagesAsked.add(pageNo);
            int from = Math.min(solutions.size(), (pageNo - 1) * pageSize);
            int to = Math.min(solutions.size(), from + pageSize);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("rows", new ArrayList<>(solutions.subList(from, to)));
            data.put("totalCount", solutions.size());
            data.put("lastPage", to >= solutions.size());
            answer.put("data", data);
        }
        byte[] body = JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private boolean signed(Headers headers) {
        String key = headers.getFirst("appId") == null ? null : appKeys.get(headers.getFirst("appId"));
        String parameters = headers.getFirst("parameters");
        if (key == null || parameters == null || headers.getFirst("signature") == null) {
            return false;
        }
        StringJoiner query = new StringJoiner("&");
        for (String name : parameters.split(",")) {
            query.add(name + "=" + headers.getFirst(name));
        }
        String text = query + headers.getFirst("timestamp") + headers.getFirst("signatureNonce");
        return new HmacUtils(HmacAlgorithms.HMAC_SHA_256, key).hmacHex(text).equals(headers.getFirst("signature"));
    }
}
