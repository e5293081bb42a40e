/*
 * A stand-in for the ad service, for the example and the tests: it is not the real service. It listens on
 * 127.0.0.1 and points the JVM's HTTP proxy at itself, so the SDK's requests to http://service.example reach it.
 * /core/ad answers an ad made from the request (its ad type and place id show in the ad); /files/NAME serves
 * NAME from src/test/resources/files (demo.apk was built once with Debian's aapt from demo-manifest.xml);
 * every other request is answered 200. Every request is recorded in `received`.
 */
package adservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class AdService {
    public static final List<String> received = new CopyOnWriteArrayList<>();
    /** What a test's own call sets: the status of every answer, a body for /core/ad, a latch answers wait for. */
    public static volatile int status;
    public static volatile String adBody;
    public static volatile CountDownLatch hold;
    private static final File FILES = new File("src/test/resources/files");
    private static final AtomicInteger ads = new AtomicInteger();
    private static HttpServer server;

    public static synchronized void start() throws IOException {
        received.clear();
        status = 200;
        adBody = null;
        hold = null;
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.setExecutor(Executors.newCachedThreadPool());
            server.createContext("/", AdService::answer);
            server.start();
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        }
    }

    /** The recorded requests whose url starts with prefix, such as "http://service.example/core/click". */
    public static List<String> received(String prefix) {
        List<String> found = new CopyOnWriteArrayList<>();
        for (String url : received) {
            if (url.startsWith(prefix)) {
                found.add(url);
            }
        }
        return found;
    }

    private static void answer(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        int code = status;
        received.add(uri.toString());
        try {
            CountDownLatch latch = hold;
            if (latch != null) {
                latch.await();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        byte[] body = new byte[0];
        File file = new File(FILES, uri.getPath().replaceFirst("^/files/", ""));
        if (code != 200) {
            body = ("error " + code).getBytes(StandardCharsets.UTF_8);
        } else if (uri.getPath().equals("/core/ad")) {
            body = (adBody != null ? adBody : ad(uri.getRawQuery())).getBytes(StandardCharsets.UTF_8);
        } else if (uri.getPath().startsWith("/files/")) {
            if (file.isFile()) {
                body = Files.readAllBytes(file.toPath());
            } else {
                code = 404;
            }
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static String ad(String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : query.split("&")) {
            String[] keyValue = pair.split("=", 2);
            params.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
        }
        int id = ads.incrementAndGet();
        String type = params.get("adtype");
        String place = params.get("placeid");
        String content = "<html><body><h1>Ad " + id + " of type " + type + " for " + place + "</h1>"
                + "<a href='http://service.example/landing?adid=" + id + "'>Open</a> "
                + "<a href='http://service.example/files/demo.apk?pkg=com.ralnevio.demo'>Download</a></body></html>";
        return "{\"adinfo\":\"adid=" + id + "&adtype=" + type + "&placeid=" + place + "\",\"content\":\"" + content + "\"}";
    }
}
