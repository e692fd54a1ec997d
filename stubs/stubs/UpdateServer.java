/*
 * Stand-in for the update server (app.example and downloads.example): a small HTTPS server on this
 * machine that serves the files of one folder at /download/<name>, answers 404 for a missing file
 * and honours "Range: bytes=N-" with 206 and Content-Range. Its certificate is the self-signed one
 * that the build makes (target/standin.p12); the JVM's hosts file maps both names to 127.0.0.1 and
 * its trust store trusts that certificate (see app/pom.xml).
 */
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServer implements AutoCloseable {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");
    public final File folder;
    /** Each request as "path range", the range "-" when none was asked for. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpsServer server;

    public UpdateServer(File folder) throws Exception {
        this.folder = folder;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
            keys.load(in, "standin".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "standin".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/download/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath().substring("/download/".length()));
            try (exchange) {
                String asked = exchange.getRequestHeaders().getFirst("Range");
                requests.add(exchange.getRequestURI().getPath() + " " + (asked == null ? "-" : asked));
                if (!file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                byte[] bytes = Files.readAllBytes(file.toPath());
                Matcher matcher = asked == null ? null : RANGE.matcher(asked);
                int start = matcher != null && matcher.matches() ? Integer.parseInt(matcher.group(1)) : 0;
                if (matcher != null && start < bytes.length) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (bytes.length - 1) + "/" + bytes.length);
                    exchange.sendResponseHeaders(206, bytes.length - start);
                } else {
                    start = 0;
                    exchange.sendResponseHeaders(200, bytes.length);
                }
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes, start, bytes.length - start);
                }
            }
        });
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
