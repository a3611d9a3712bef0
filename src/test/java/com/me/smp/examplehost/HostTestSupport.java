package com.me.smp.examplehost;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Test support: a fresh server home and database for each test class (surefire runs each class in
 * its own JVM), and the example host started on a free port with plain HTTP calls to it.
 */
public final class HostTestSupport {

    private HostTestSupport() {
    }

    /**
     * Points server.home at a new temporary folder and opens a fresh database there. The folder is
     * removed when the JVM exits (kept with -Ddlp.test.keepHome=true).
     */
    public static Path freshHome() throws IOException {
        Path home = Files.createTempDirectory("dlp-home");
        if (!Boolean.getBoolean("dlp.test.keepHome")) {
            Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(home)));
        }
        System.setProperty("server.home", home.toString());
        HostDb.open();
        return home;
    }

    private static void delete(Path folder) {
        try (Stream<Path> all = Files.walk(folder)) {
            all.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException | RuntimeException e) {
            // best effort at exit
        }
    }

    /** A fresh server home, then the example host on a free port. */
    public static ExampleHost startHost() throws Exception {
        freshHome();
        ExampleHost host = new ExampleHost();
        host.start(0);
        return host;
    }

    /** One HTTP call; user may be null (the host then signs in admin). */
    public static HttpResponse<String> call(ExampleHost host, String method, String path, String user,
            String contentType, String body) throws IOException, InterruptedException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + host.getPort() + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (user != null) {
            request.header("user", user);
        }
        if (contentType != null) {
            request.header("Content-Type", contentType).header("Accept", contentType);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
